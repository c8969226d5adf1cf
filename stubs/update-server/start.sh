#!/bin/sh
# Stand-in for PaperScan's update server (https://nordvale.example/) and heartbeat endpoint
# (https://telemetry.example/): serves APK (any zip) as version CODE/NAME on 127.0.0.1:443.
# Usage: stubs/update-server/start.sh APK CODE NAME [DIR]
set -e
HERE=$(dirname "$0")
DIR=${4:-target/update-server}
sh "$HERE/setup.sh" "$DIR"
exec java "$HERE/UpdateServer.java" "$DIR" "$1" "$2" "$3"
