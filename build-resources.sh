#!/usr/bin/env bash
# Unpacks the support library's AARs that Maven copied to TARGET/aars, puts their classes beside the
# app's (androidx.test's beside the tests'), makes R for the app and for each AAR that has resources
# with Debian's aapt, and writes the resource package and the config Robolectric reads.
set -euo pipefail
target=$1
root=$(cd "$target/.." && pwd)
cd "$target"
rm -rf aars/unpacked generated-sources/r
mkdir -p aars/unpacked generated-sources/r classes test-classes/com/android/tools
resources=()
packages=()
for aar in aars/*.aar; do
	dir=aars/unpacked/$(basename "$aar" .aar)
	unzip -qo "$aar" -d "$dir"
	case $dir in */androidx.test.*) classes=test-classes ;; *) classes=classes ;; esac
	if [ -f "$dir/classes.jar" ]; then
		# 11: the jar holds nothing but META-INF (support-v4 is only a bundle of the others).
		unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resources+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
	-A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=com.ixlelix.lagusaleemiklimoffline
PROPS
