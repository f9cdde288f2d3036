#!/usr/bin/env bash
# Starts the stub server of stubs/server (the centres' web service) on https://localhost:8443.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
exec java -Dstub.keystore=target/stub/keystore.p12 -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stub.StubServer
