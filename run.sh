#!/bin/sh
# Starts a program of allonto with every jar it needs:
#   ./run.sh [-Dname=value ...] <main class> [arguments]
# A CLASSPATH given in the environment comes first (a directory with a thea.cfg.xml, say).
# The first call builds the project (mvn package, tests skipped); after a change, run
# "mvn -DskipTests package" again.
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$here/batch/target/classpath.txt" ]; then
  mvn -q -B -f "$here/pom.xml" -DskipTests package || exit 1
fi
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "${CLASSPATH:+$CLASSPATH:}$here/batch/target/classes:$(cat "$here/batch/target/classpath.txt")" "$@"
