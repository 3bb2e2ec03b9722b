#!/bin/sh
# Quick1X: joins the configured Wi-Fi network.
# quick1x-network-connect.sh LOGDIR ADMINPWD
LOGDIR=$1
. "$(dirname "$0")/q1x-utils.sh"

SSID=$(conf WIRELESS_NETWORK_NAME)
if [ -z "$SSID" ]; then
	log "wired network: nothing to join"
	exit 0
fi
DEVICE=$(device 'Wi-Fi|AirPort')
log "joining $SSID on $DEVICE"
as_root "$2" networksetup -setairportnetwork "$DEVICE" "$SSID"
