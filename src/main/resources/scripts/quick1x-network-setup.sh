#!/bin/sh
# Quick1X: writes the configuration profile of the chosen network (Wi-Fi and/or
# wired 802.1X, with the server certificates as trusted anchors) and installs it.
# quick1x-network-setup.sh LOGDIR USER, with the password and the admin password
# on stdin, one a line
LOGDIR=$1
. "$(dirname "$0")/q1x-utils.sh"
umask 077
PAYLOADS=$(mktemp)

# xml TEXT: TEXT escaped for the profile
xml() {
	printf '%s' "$1" | sed 's/&/\&amp;/g; s/</\&lt;/g; s/>/\&gt;/g'
}

# payload TYPE: opens a payload with the keys that every payload has
payload() {
	uuid=$(uuidgen)
	echo "<dict>
<key>PayloadType</key><string>$1</string>
<key>PayloadIdentifier</key><string>com.telmedor.quick1x.$uuid</string>
<key>PayloadUUID</key><string>$uuid</string>
<key>PayloadVersion</key><integer>1</integer>"
}

# anchors CERTFILES: adds a trusted certificate payload for each file in
# /tmp/quick1x/certs and prints their UUIDs
anchors() {
	for cert in $1; do
		payload com.apple.security.root >> "$PAYLOADS"
		echo "<key>PayloadDisplayName</key><string>$(xml "$cert")</string><key>PayloadContent</key><data>" >> "$PAYLOADS"
		if grep -q -- '-----BEGIN' "$Q1X_DIR/certs/$cert"; then
			sed -n '/-----BEGIN/,/-----END/{/-----/!p;}' "$Q1X_DIR/certs/$cert" >> "$PAYLOADS"
		else
			base64 < "$Q1X_DIR/certs/$cert" >> "$PAYLOADS"
		fi
		echo "</data></dict>" >> "$PAYLOADS"
		echo "<string>$uuid</string>"
	done
}

# eap TYPE ANCHORS: the EAP settings with the user's credentials
eap() {
	echo "<key>EAPClientConfiguration</key><dict>
<key>AcceptEAPTypes</key><array><integer>$1</integer></array>
<key>UserName</key><string>$(xml "$USER_NAME")</string>
<key>UserPassword</key><string>$(xml "$PASSWORD")</string>
<key>PayloadCertificateAnchorUUID</key><array>$2</array>
</dict></dict>"
}

USER_NAME=$2
IFS= read -r PASSWORD
IFS= read -r ADMIN_PASSWORD
SSID=$(conf WIRELESS_NETWORK_NAME)
if [ -n "$SSID" ]; then
	log "Wi-Fi payload for $SSID"
	ANCHORS=$(anchors "$(conf WIRELESS_SERVER_CERT_FILE)")
	{
		payload com.apple.wifi.managed
		echo "<key>SSID_STR</key><string>$(xml "$SSID")</string>
<key>EncryptionType</key><string>$(conf WIRELESS_NETWORK_TYPE)</string>
<key>AutoJoin</key><true/>"
		eap "$(conf WIRELESS_NETWORK_EAP_TYPE)" "$ANCHORS"
	} >> "$PAYLOADS"
fi
if [ -n "$(conf WIRED_NETWORK_EAP_TYPE)" ]; then
	log "Ethernet payload"
	ANCHORS=$(anchors "$(conf WIRED_SERVER_CERT_FILE)")
	{
		payload com.apple.firstactiveethernet.managed
		eap "$(conf WIRED_NETWORK_EAP_TYPE)" "$ANCHORS"
	} >> "$PAYLOADS"
fi

{
	echo '<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">'
	payload Configuration
	echo "<key>PayloadDisplayName</key><string>Quick1X</string><key>PayloadContent</key><array>"
	cat "$PAYLOADS"
	echo "</array></dict></plist>"
} > "$PROFILE_FILE"
rm -f "$PAYLOADS"

log "installing $PROFILE_FILE"
as_root "$ADMIN_PASSWORD" profiles -I -F "$PROFILE_FILE"
