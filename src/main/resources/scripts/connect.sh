#!/bin/sh
# Quick1X: the network scripts' entry point.
# connect.sh testpermissions|scriptsetup|configure|connect|getip LOGDIR [ARGS...]
# Exit status 0 is success; getip prints the address.
SCRIPTS=$(cd "$(dirname "$0")" && pwd)
COMMAND=$1
LOGDIR=$2
shift 2
. "$SCRIPTS/q1x-utils.sh"
log "$COMMAND"

case "$COMMAND" in
	testpermissions)
		as_root "$1" -v ;;
	scriptsetup)
		# unpacked as the user's: only root may change them from now on
		as_root "$1" chown root "$SCRIPTS"/*.sh && as_root "$1" chmod 755 "$SCRIPTS"/*.sh ;;
	configure)
		"$SCRIPTS/quick1x-network-setup.sh" "$LOGDIR" "$@" ;;
	connect)
		"$SCRIPTS/quick1x-network-connect.sh" "$LOGDIR" "$@" ;;
	getip)
		"$SCRIPTS/quick1x-network-getip.sh" "$LOGDIR" ;;
	*)
		log "unknown command: $COMMAND"
		exit 1 ;;
esac
