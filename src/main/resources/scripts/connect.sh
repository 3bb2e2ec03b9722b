#!/bin/sh
# Quick1X: the network scripts' entry point.
# connect.sh testpermissions|scriptsetup|configure|connect|getip LOGDIR [ARGS...]
# The passwords come on stdin, one a line, to stay out of the process list:
# the admin password, after the network password for configure.
# Exit status 0 is success; getip prints the address.
SCRIPTS=$(cd "$(dirname "$0")" && pwd)
COMMAND=$1
LOGDIR=$2
shift 2
. "$SCRIPTS/q1x-utils.sh"
log "$COMMAND"

case "$COMMAND" in
	testpermissions)
		IFS= read -r ADMIN_PASSWORD
		as_root "$ADMIN_PASSWORD" -v ;;
	scriptsetup)
		# unpacked as the user's, mode 755: owned by root, only root may change them from now on
		IFS= read -r ADMIN_PASSWORD
		as_root "$ADMIN_PASSWORD" chown root "$SCRIPTS"/*.sh ;;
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
