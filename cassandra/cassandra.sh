#!/usr/bin/env bash
# Starts or stops one local Cassandra node: cassandra/cassandra.sh start|stop
# Its data, log and pid live in cassandra/state (git-ignored).
set -e
cd "$(dirname "$0")"
state=$PWD/state
mkdir -p "$state"

case "$1" in
start)
	if [ -f "$state/pid" ] && kill -0 "$(cat "$state/pid")" 2>/dev/null; then
		echo "Cassandra is running (pid $(cat "$state/pid"))"; exit 0
	fi
	mvn -q dependency:build-classpath -Dmdep.outputFile="$state/classpath"
	opens=""
	for pkg in java.lang java.util java.util.concurrent java.util.concurrent.atomic java.io java.nio sun.nio.ch; do
		opens="$opens --add-opens=java.base/$pkg=ALL-UNNAMED"
	done
	java -Xms256m -Xmx512m -Xss256k $opens \
		-Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra.storagedir="$state" \
		-Dcassandra-foreground=yes -cp "$(cat "$state/classpath")" \
		org.apache.cassandra.service.CassandraDaemon >"$state/cassandra.log" 2>&1 &
	echo $! >"$state/pid"
	for i in $(seq 120); do
		if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
			echo "Cassandra is listening on 127.0.0.1:9042"; exit 0
		fi
		kill -0 "$(cat "$state/pid")" 2>/dev/null || break
		sleep 1
	done
	tail -n 30 "$state/cassandra.log" >&2
	echo "Cassandra did not start; see $state/cassandra.log" >&2
	exit 1
	;;
stop)
	if [ -f "$state/pid" ]; then
		pid=$(cat "$state/pid")
		kill "$pid" 2>/dev/null || true
		while kill -0 "$pid" 2>/dev/null; do sleep 1; done
		rm -f "$state/pid"
	fi
	;;
*)
	echo "usage: $0 start|stop" >&2; exit 2
	;;
esac
