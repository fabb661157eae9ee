#!/usr/bin/env bash
# The Android steps that Maven has no plugin for here, run by maven-antrun-plugin (generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes onto the class
# path, their res/ to aapt), compiles src/main/res with Debian's aapt v1 against the API 29 framework,
# compiles the libraries' R classes, tells Robolectric where the app's resources are, and makes the
# certificate of the database bridge's stand-in (stubs/DbBridgeStub.kt).
set -euo pipefail
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/r"; mkdir -p "$T/aar" "$T/r" "$T/classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for f in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt v1 with the API 29 framework: drop newer configurations, rewrite what it can't read.
  find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec perl -pi -e '
    s/<id name=/<item type="id" name=/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
    s#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" name="$1">$2</item>#g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  -J "$T/r" -F "$T/app.ap_" --extra-packages "$extra" > "$T/aapt.log"
# The app's own R.java is the hand-written one in src/main/java; the libraries' R classes are compiled here.
rm -f "$T/r/com/selvato/aichat/R.java"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.selvato.aichat
PROPS
if [ ! -f "$T/stubs-tls.p12" ]; then
  k=(-keystore "$T/stubs-tls.p12" -storetype PKCS12 -storepass changeit)
  keytool -genkeypair -alias bridge -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keypass changeit "${k[@]}" 2>/dev/null
  keytool -exportcert -alias bridge -file "$T/stubs-tls.cer" "${k[@]}" 2>/dev/null
  keytool -importcert -noprompt -alias trusted -file "$T/stubs-tls.cer" "${k[@]}" 2>/dev/null
fi
