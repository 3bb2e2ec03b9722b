#!/bin/sh
# Quick1X: prints the address of the configured network's device: the Wi-Fi
# device for a wireless network, else the Ethernet device.
# quick1x-network-getip.sh LOGDIR
LOGDIR=$1
. "$(dirname "$0")/q1x-utils.sh"

if [ -n "$(conf WIRELESS_NETWORK_NAME)" ]; then
	DEVICE=$(device 'Wi-Fi|AirPort')
else
	DEVICE=$(device 'Ethernet')
fi
log "address of $DEVICE"
ipconfig getifaddr "$DEVICE"
