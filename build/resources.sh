#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the support library AARs, puts
# their classes where javac and surefire see them, and makes R and the resources file with aapt.
set -euo pipefail
target=$1
base=$(pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	# Robolectric's own AARs (androidx.*) serve the tests only
	case $(basename "$aar") in
		androidx.*) out=$target/test-classes ;;
		*) out=$target/classes ;;
	esac
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done
res() { echo "-S $target/aar/com.android.support.$1-28.0.0/res"; }
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res \
	$(res appcompat-v7) $(res support-compat) $(res recyclerview-v7) $(res coordinatorlayout) $(res support-media-compat) \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	--extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.music.BollywoodSongs2019
EOF
