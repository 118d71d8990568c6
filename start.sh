#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the stand-ins of stubs/: the
# payments server (StubServer, on 127.0.0.1:8081) and the phone's SMS sending (target/sms.txt).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/run.cp
# the jar's manifest carries the MIDlet attributes, MIDlet-Version among them
(cd target && jar xf mrma.jar META-INF/MANIFEST.MF)
java -cp target/test-classes StubServer target/stub-server.state &
server=$!
trap 'kill $server' EXIT
# target/test-classes holds the SMS stand-in, which goes ahead of MicroEmulator's own
java -Djdk.net.hosts.file=stubs/hosts -cp "target/test-classes:$(cat target/run.cp)" org.microemu.app.Main \
	--appclasspath target/mrma.jar MRMA --propertiesjad target/META-INF/MANIFEST.MF
