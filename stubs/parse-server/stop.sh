#!/bin/bash
# Stops the server that start.sh started for $PARSE_DB (only the pid it recorded).
cd "$(dirname "$0")"
PID_FILE="server-${PARSE_DB:-parse}.pid"
[ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" 2>/dev/null; rm -f "$PID_FILE"
