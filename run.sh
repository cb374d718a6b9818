#!/bin/sh
# Runs the app: starts the stand-in servers (stubs/stubserver), runs newsApp and the launcher
# newsAppActivity in Robolectric (src/test/java/com/belrarix/newsApp/AppRun.java) and prints what
# the main screen shows. The build's own output goes to target/app-run.log.
cd "$(dirname "$0")" || exit 1
mkdir -p target
if mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false "$@" > target/app-run.log 2>&1; then
	cat target/app-screen.txt
else
	tail -n 40 target/app-run.log
	echo "run failed: see target/app-run.log" >&2
	exit 1
fi
