#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/run.cp
# the jar's manifest carries the MIDlet attributes, MIDlet-Version among them
(cd target && jar xf mrma.jar META-INF/MANIFEST.MF)
exec java -cp "$(cat target/run.cp)" org.microemu.app.Main \
	--appclasspath target/mrma.jar MRMA --propertiesjad target/META-INF/MANIFEST.MF
