#!/bin/sh
# Quick1X: removes the files that hold the network's secrets and forgets
# the cached admin authentication.
. "$(dirname "$0")/q1x-utils.sh"
rm -f "$CONFIG_FILE" "$PROFILE_FILE"
sudo -k
