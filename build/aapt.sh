#!/bin/bash
# Makes R.java for com.daltetra and each library package, and the binary resources Robolectric
# loads, with Debian's aapt; puts the classes of the AARs into target/classes.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes/com/android/tools
res=(-S src/main/res)
packages=()
for f in $T/aar/*.aar; do
	d=${f%.aar}
	rm -rf "$d"; unzip -qo "$f" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
	[ -d "$d/res" ] || continue
	res+=(-S "$d/res")
	packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
	"$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
	> $T/classes/com/android/tools/test_config.properties
