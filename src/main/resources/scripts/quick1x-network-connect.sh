#!/bin/sh
# Quick1X: joins the configured Wi-Fi network.
# quick1x-network-connect.sh LOGDIR, with the admin password on stdin
LOGDIR=$1
. "$(dirname "$0")/q1x-utils.sh"
IFS= read -r ADMIN_PASSWORD

SSID=$(conf WIRELESS_NETWORK_NAME)
if [ -z "$SSID" ]; then
	log "wired network: nothing to join"
	exit 0
fi
DEVICE=$(device 'Wi-Fi|AirPort')
log "joining $SSID on $DEVICE"
as_root "$ADMIN_PASSWORD" networksetup -setairportnetwork "$DEVICE" "$SSID"
