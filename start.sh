#!/usr/bin/env bash
# Starts the stand-in dedicated server with the mod, in run/; console lines are read from stdin.
# Builds first when the jars are missing or older than the sources.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/statestream.jar ] || [ -n "$(find src stubs/src pom.xml mod.xml stubs/pom.xml -newer target/statestream.jar -print -quit)" ]; then
  mvn -B -q -DskipTests package >&2
  touch target/statestream.jar
fi
mkdir -p run
cd run
exec java -javaagent:../target/lib/statestream-stubs.jar -cp "../target/statestream.jar:../target/lib/*" \
  net.minecraft.server.MinecraftServer
