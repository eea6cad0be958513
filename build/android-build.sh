#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: puts the AARs' classes on the class
# paths, fetches Cordova's Java sources from npm, and links the app's resources with the AARs'
# into the resources apk that Robolectric loads, every app resource at the id R.java gives it.
set -euo pipefail
CORDOVA_VERSION="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/res-gen/values $T/android-stub

# aapt, less the warnings that the stub's attributes cause; a failed run stops the build.
run_aapt() {
    if ! aapt "$@" > $T/aapt.log 2>&1; then
        cat $T/aapt.log >&2
        exit 1
    fi
    grep -v 'entry count\|entryCount\|Package not found' $T/aapt.log || true
}

# AARs: classes.jar and libs/*.jar onto the class paths (test-only ones onto the test path), res/ kept.
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$T/classes
    [ -f "$T/aar/main/$name.aar" ] || dest=$T/test-classes
    x=$T/aar/x/$name
    if [ ! -d "$x" ]; then
        mkdir -p "$x"
        unzip -qo "$aar" -d "$x"
        # aapt 1 rejects <id name="x"/> in values
        find "$x" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        for jar in "$x"/classes.jar "$x"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest" 2>&1 | grep -v "excluded filename not matched" || true
        done
    fi
done

# Cordova's framework sources (no Maven artifact is served).
if [ ! -d $T/cordova/package/framework/src ]; then
    mkdir -p $T/cordova
    (cd $T/cordova && npm pack --silent "cordova-android@$CORDOVA_VERSION" >/dev/null && tar xzf cordova-android-*.tgz package/framework/src)
fi

# The stand-in server's self-signed certificate (stubs/standin), a trust store holding it, and a
# hosts file that sends the app's server names to this machine (see pom.xml's argLine).
if [ ! -f $T/standin/truststore.p12 ]; then
    mkdir -p $T/standin
    keytool -genkeypair -keystore $T/standin/server.p12 -storetype PKCS12 -storepass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=status.example \
        -ext SAN=dns:status.example,dns:service.example,dns:localhost
    keytool -exportcert -keystore $T/standin/server.p12 -storepass standin -alias standin -file $T/standin/standin.cer
    keytool -importcert -noprompt -keystore $T/standin/truststore.p12 -storetype PKCS12 -storepass standin \
        -alias standin -file $T/standin/standin.cer
fi
echo "127.0.0.1 localhost status.example service.example" > $T/standin/hosts

# Framework attributes newer than the API 29 framework-res.apk, at their real ids.
cat > $T/android-stub/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
mkdir -p $T/android-stub/res/values
{
    echo '<resources>'
    while read -r name id; do
        echo "  <attr name=\"$name\" format=\"color|float|boolean|reference|integer|dimension|string\"/>"
        echo "  <public type=\"attr\" name=\"$name\" id=\"$id\"/>"
    done < build/android-attrs.txt
    echo '</resources>'
} > $T/android-stub/res/values/attrs.xml
run_aapt package -f -x -M $T/android-stub/AndroidManifest.xml -S $T/android-stub/res -I $FRAMEWORK -F $T/android-stub.apk

# Pin every app resource that exists to the id that the committed R.java gives it; anim stays
# unpinned (aapt 1 needs type 0x01 for attr, which R.java gives anim; XML names it instead).
awk -v res=src/main/res '
    /static final class/ { type = $5; next }
    /public static int/ && type != "anim" {
        name = $4; id = sprintf("0x%08x", $6 + 0)
        if (type == "style") gsub(/_/, ".", name)
        if (type == "id") { print "  <item type=\"id\" name=\"" name "\"/>"; found = 1 }
        else if (type ~ /^(string|color|dimen|style)$/)
            found = system("grep -qs \"<[a-z-]* name=\\\"" name "\\\"\" " res "/values*/*.xml") == 0
        else
            found = system("ls " res "/" type "*/" $4 ".* >/dev/null 2>&1") == 0
        if (found) print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>"
    }
    BEGIN { print "<resources>" } END { print "</resources>" }
' src/main/java/com/melsafen/tnt3/R.java > $T/res-gen/values/public.xml

libs=()
packages=()
for x in $T/aar/x/*; do
    [ -f "$T/aar/main/$(basename "$x").aar" ] || continue
    [ -d "$x/res" ] && libs+=(-S "$x/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    if [ -s "$x/R.txt" ] && [ "$pkg" != androidx.lifecycle.extensions ]; then packages+=("$pkg"); fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
run_aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S $T/res-gen -S src/main/res "${libs[@]}" "${assets[@]}" \
    -I $FRAMEWORK -I $T/android-stub.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J $T/generated-sources/r -F $T/resources.apk
# The committed R classes are the ones compiled.
rm -f $T/generated-sources/r/com/melsafen/tnt3/R.java $T/generated-sources/r/androidx/lifecycle/extensions/R.java
