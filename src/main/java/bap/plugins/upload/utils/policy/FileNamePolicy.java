/*
 * Builds a new File in the same parent directory with a generated name that keeps the original
 * extension; nothing on disk is renamed.
 */
package bap.plugins.upload.utils.policy;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.UUID;

/**
 * 重命名
 */
public class FileNamePolicy {
    /**
     * 按照策略命名.
     * rename的策略有三种： A:uuid策略 B:date策略 C:纳秒时间策略
     * 
     */
    public static File reName(File file, String policyType) {
        // 　echo.txt
        // uuid.txt date.txt ==> 重新生成
        String fileName = file.getName(); // 文件名称
        int dot = fileName.lastIndexOf(".");
        // The suffix keeps its dot: "echo.txt" gives ".txt", and a name with no dot gives an empty
        // suffix.
        String suffixName = dot < 0 ? "" : fileName.substring(dot);
        String newFileName;
        if (policyType.equalsIgnoreCase("uuid")) {
            newFileName = UUID.randomUUID().toString() + suffixName;
        } else if (policyType.equalsIgnoreCase("date")) {

            // The name is a 17-digit timestamp down to milliseconds, then three random digits from
            // random(), then the suffix.
            newFileName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))
                    + random() + suffixName;
        } else { // 时间（纳秒数）
            // Any policy other than uuid or date (compared ignoring case) falls back to
            // System.nanoTime, which counts from an arbitrary origin rather than the wall clock.
            newFileName = System.nanoTime() + suffixName;
        }
        return new File(file.getParent(), newFileName);
    }

    /**
     * 返回三位随机数
     * 
     * @return
     */
    private static String random() {
        String ran = "";
        Random random = new Random();
        for (int i = 0; i < 3; i++) {
            int r = random.nextInt(10); // 0~9.
            ran += r;
        }
        return ran;
    }

}
