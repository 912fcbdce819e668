#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs, compiles the app's and the AARs' resources
# with Debian's aapt into R.java (one set of ids for every package) and target/resources.ap_,
# and tells Robolectric where the manifest, the resource apk and the assets are.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS="com.obnomex.p4plib:de.sollazo.weekliwebwidgets:com.obnomex.ads"
for aar in $T/aar/*.aar; do
	d=${aar%.aar}
	if [ ! -d "$d" ]; then
		unzip -q -o "$aar" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes
		# kotlinc finds a library's top-level functions (lifecycleScope, bundleOf) through its .kotlin_module
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
		# aapt 1 does not know the <id name="x"/> tag, nor android:lStar (API 31): core's styleable gets
		# an attribute of its own under the same R name, so ColorStateListItem_android_lStar still exists
		find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
			-e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} + 2>/dev/null || true
	fi
	if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
		RES="$RES -S $d/res"
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
	fi
done
# the app's assets and the AARs' in one dir, as an Android build merges them
rm -rf $T/assets
mkdir -p $T/assets
for a in src/main/assets $T/aar/*/assets; do
	if [ -d "$a" ]; then cp -R "$a/." $T/assets/; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A $T/assets \
	--extra-packages "$PKGS" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_
{
	echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
	echo "android_resource_apk=$PWD/$T/resources.ap_"
	echo "android_custom_package=com.obnomex.epaper"
	echo "android_merged_assets=$PWD/$T/assets"
} > $T/test-classes/com/android/tools/test_config.properties
