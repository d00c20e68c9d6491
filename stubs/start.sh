#!/bin/sh
# The start (see README): runs the app in Robolectric with the site stand-in; the arguments are taps.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test || exit 1
exec java -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:target/aar/classes.jar:$(cat target/classpath.txt)" \
	com.elrovo.lectio.stubs.Device "$@"
