#!/bin/bash
# Starts mGG: the replacement server from stubs/ (unless it already runs), then the MIDlet
# in MicroEmulator, in a window (under Xvfb where there is no display).
#   ./start.sh           the first user
#   ./start.sh second    a second emulator, with record stores of its own
# Each user's record stores and files are kept under ~/.mgg/<user>.
set -e
cd "$(dirname "$0")"
user=${1:-first}
[ -f target/mgg-1.0.0.jar ] || mvn -B -q package -DskipTests
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>/dev/tcp/127.0.0.1/1080) 2>/dev/null; then
  mkdir -p target/stubs
  javac -d target/stubs stubs/*.java
  java -Djava.awt.headless=true -cp target/stubs Server target/stub-data > target/stub.log 2>&1 < /dev/null &
  for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1080) 2>/dev/null && break; sleep 0.2; done
fi
# the proxy's host name in StartupThread resolves to this machine through stubs/hosts
run=(java -Djdk.net.hosts.file=stubs/hosts -Duser.home="$HOME/.mgg/$user" -cp "target/mgg-1.0.0.jar:$(cat target/classpath.txt)"
     org.microemu.app.Main --quit --id "$user" --impl org.microemu.cldc.file.FileSystem
     renralia.MainMidlet --propertiesjad target/mgg.jad)
if [ -n "$DISPLAY" ]; then exec "${run[@]}"; fi
command -v xvfb-run > /dev/null || { echo "No display: install Debian's xvfb package (apt-get install xvfb)" >&2; exit 1; }
exec xvfb-run -a "${run[@]}"
