#!/usr/bin/env bash
# bash run.sh test: starts Redis and a three-node Redis cluster, then builds and runs the tests.
# bash run.sh start [--upload.storeType=0|1|2|3]: starts Redis, the object-store stand-in on :9000 and the plug-in on :8080.
set -euo pipefail
cd "$(dirname "$0")"
redis-cli -p 6379 ping >/dev/null 2>&1 || redis-server --port 6379 --daemonize yes --save "" --appendonly no
case "${1:-}" in
test)
	for port in 7001 7002 7003; do
		if ! redis-cli -p $port ping >/dev/null 2>&1; then
			dir=/tmp/upload-redis-cluster/$port
			rm -rf "$dir" && mkdir -p "$dir"
			redis-server --port $port --cluster-enabled yes --cluster-config-file nodes.conf --dir "$dir" \
				--daemonize yes --save "" --appendonly no
		fi
	done
	sleep 1
	redis-cli -p 7001 cluster info | grep -q cluster_state:ok ||
		redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-replicas 0 --cluster-yes
	for i in $(seq 30); do
		[ "$(for p in 7001 7002 7003; do redis-cli -p $p cluster info; done | grep -c cluster_state:ok)" = 3 ] && break
		sleep 1
	done
	mvn -B test
	;;
start)
	mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
	cp=target/classes:$(cat target/cp.txt)
	java -cp "$cp" objectstore.ObjectStore 9000 target/objects &
	exec java -Dffmpeg.home=/usr/bin -cp "$cp" bap.core.Launcher "${@:2}"
	;;
*)
	echo "usage: bash run.sh test | start [--upload.storeType=N]" >&2
	exit 2
	;;
esac
