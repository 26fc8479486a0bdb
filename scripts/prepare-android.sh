#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, tells Robolectric where they are, and makes the stand-in
# server's certificate. Needs aapt and android-framework-res (see .ci/run).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets $T/aar-x

res_args=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # unzip says 11 when the exclusion matched nothing
            [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out" 2>/dev/null || [ $? -eq 11 ]
        done
        # aapt v1 reads neither <id name=".."/> nor a format on android: attributes
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
        # support-compat's font attrs clash with androidx core's: its R ids come from the others
        case "$name" in com.android.support.*) ;; *) res_args+=(-S "$dir/res") ;; esac
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telromex.telromex
PROPS

# the stand-in server's key, trusted by the tests' and the start's JVM (stubs/hosts names the hosts)
if [ ! -f $T/stub-tls.p12 ]; then
    san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=$san" -storetype PKCS12 -keystore $T/stub-tls.p12 -storepass changeit -noprompt >/dev/null 2>&1
fi
