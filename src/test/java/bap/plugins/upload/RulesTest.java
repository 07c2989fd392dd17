/*
 * Pins the rules with plain files in a temporary folder: a renamed file keeps its suffix and
 * parent, the folder policies add year, month and day levels, and a duration is found only for
 * readable media.
 */
package bap.plugins.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bap.plugins.upload.utils.duration.DurationUtil;
import bap.plugins.upload.utils.filePolicy.FolderPolicy;
import bap.plugins.upload.utils.policy.FileNamePolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The naming, folder and duration rules that the upload rests on. */
class RulesTest {
	@TempDir
	Path dir;

	@Test
	void fileNamePolicyKeepsTheSuffix() {
		File file = new File("/some/where/report.final.pdf");
		// Only the text after the last dot counts as the suffix, so "report.final.pdf" ends in
		// ".pdf", and "UUID" in capitals is accepted like "uuid".
		assertTrue(FileNamePolicy.reName(file, "UUID").getName().matches("[0-9a-f-]{36}\\.pdf"));
		assertTrue(FileNamePolicy.reName(file, "date").getName().matches("\\d{20}\\.pdf"));
		// An unknown policy falls back to a number that may be negative.
		assertTrue(FileNamePolicy.reName(file, "other").getName().matches("-?\\d+\\.pdf"));
		assertEquals(file.getParent(), FileNamePolicy.reName(file, "uuid").getParent());
		// A name with no dot gets no suffix at all.
		assertTrue(FileNamePolicy.reName(new File("README"), "uuid").getName().matches("[0-9a-f-]{36}"));
	}

	@Test
	void folderPolicyByDate() {
		String root = dir.toString();
		LocalDate today = LocalDate.now();
		// The policy text is trimmed, so " 3 " acts as 3, which creates year, month and day
		// folders.
		File day = FolderPolicy.generateFolderByPolicy(" 3 ", root);
		assertEquals(dir.resolve(String.format("%tY/%<tm/%<td", today)).toFile(), day);
		assertTrue(day.isDirectory());
		// Policy 1 appends the year, 2 appends year and month, and an unknown 9 returns the root
		// unchanged.
		assertEquals(root + File.separator + today.getYear(), FolderPolicy.generatePathByPolicy("1", root));
		assertEquals(dir.resolve(String.format("%tY/%<tm", today)).toString(), FolderPolicy.generatePathByPolicy("2", root));
		assertEquals(root, FolderPolicy.generatePathByPolicy("9", root));
		// A null policy throws instead of falling back to the root.
		assertThrows(NullPointerException.class, () -> FolderPolicy.generatePathByPolicy(null, root));
	}

	@Test
	void durationOfMediaOnly() throws Exception {
		Path wav = dir.resolve("tone.wav");
		Files.write(wav, Media.wav(2500));
		// 2500 ms of wave reads back as "2500".
		assertEquals("2500", DurationUtil.get(wav.toFile()));
		Path text = dir.resolve("notes.txt");
		Files.write(text, new byte[] { 1 });
		// Non-media files and unreadable media both give an empty string, while a missing file
		// throws.
		assertEquals("", DurationUtil.get(text.toFile()));
		Path broken = dir.resolve("broken.mp3");
		Files.write(broken, new byte[] { 1, 2, 3 });
		assertEquals("", DurationUtil.get(broken.toFile()));
		assertEquals("", DurationUtil.get(Optional.empty()));
		assertThrows(RuntimeException.class, () -> DurationUtil.get(dir.resolve("missing.mp3").toFile()));
	}
}
