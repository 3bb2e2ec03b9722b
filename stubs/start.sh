#!/bin/sh
# Stand-in for a site that hands out Quick1X: serves stubs/server's JNLP and
# certificates with the built jars (signed with a throwaway key) on localhost,
# and starts the program as its users do, with javaws on the JNLP's URL.
# The Mac that the scripts command is stubs/macos, first on PATH; its admin
# password is Q1X_MAC_ADMIN_PASSWORD (default: admin). Build first: mvn package.
STUBS=$(cd "$(dirname "$0")" && pwd)
TARGET=$STUBS/../target
SITE=$(mktemp -d)
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')

sed "s/@PORT@/$PORT/" "$STUBS/server/quick1x.jnlp" > "$SITE/quick1x.jnlp"
cp "$STUBS"/server/*.pem "$TARGET/quick1x.jar" "$TARGET"/lib/*.jar "$SITE/"
keytool -genkeypair -keystore "$SITE/key.p12" -storepass throwaway -alias site -keyalg RSA \
	-dname CN=quick1x-stand-in -validity 2 >/dev/null 2>&1
for jar in "$SITE"/*.jar; do
	jarsigner -keystore "$SITE/key.p12" -storepass throwaway "$jar" site >/dev/null || exit 1
done

python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$SITE" >"$SITE/server.log" 2>&1 &
SERVER=$!
sleep 1

export PATH="$STUBS/macos:$PATH"
export Q1X_MAC_ADMIN_PASSWORD="${Q1X_MAC_ADMIN_PASSWORD:-admin}"
export XDG_CONFIG_HOME="$SITE/config" XDG_CACHE_HOME="$SITE/cache"
javaws -Xtrustall "http://localhost:$PORT/quick1x.jnlp"
STATUS=$?

kill $SERVER
rm -rf "$SITE"
exit $STATUS
