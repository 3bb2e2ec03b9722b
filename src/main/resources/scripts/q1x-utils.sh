# Quick1X: what the network scripts share; sourced by them, after LOGDIR is set.
Q1X_DIR=/tmp/quick1x
CONFIG_FILE=$Q1X_DIR/scripts/networkConfig.properties
PROFILE_FILE=$Q1X_DIR/scripts/quick1x.mobileconfig

# log MESSAGE: appends to the log file in LOGDIR
log() {
	echo "$(date '+%Y-%m-%d %H:%M:%S') $(basename "$0"): $*" >> "$LOGDIR/scripts.log"
}

# as_root PASSWORD COMMAND [ARGS...]: runs the command as root (or sudo -v), giving sudo the admin password
as_root() {
	admin_password=$1
	shift
	printf '%s\n' "$admin_password" | sudo -S -p '' "$@" >> "$LOGDIR/scripts.log" 2>&1
}

# conf KEY: the value of KEY in the network properties file, without its quotes
conf() {
	sed -n "s/^$1=//p" "$CONFIG_FILE" | tr -d '"'
}

# device PORTNAME: the device of the first hardware port whose name matches PORTNAME
device() {
	networksetup -listallhardwareports | awk -v port="$1" '
		/^Hardware Port:/ { found = ($0 ~ port) }
		found && /^Device:/ { print $2; exit }'
}

