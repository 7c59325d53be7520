#!/usr/bin/env bash
# Starts the API stand-in (ApiServer.java): run.sh [PORT] [MESSAGES_JSON]
set -euo pipefail
cd "$(dirname "$0")/../.."
mvn -B -q dependency:copy -Dartifact=com.google.code.gson:gson:2.11.0 -DoutputDirectory=target/api-server
exec java -cp target/api-server/gson-2.11.0.jar stubs/api-server/ApiServer.java "${1:-8080}" "${2:-stubs/api-server/messages.json}"
