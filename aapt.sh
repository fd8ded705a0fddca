# Unpacks the AARs that pom.xml copies to target/aars, links the app's resources with theirs
# through Debian's aapt, and points Robolectric at the linked resources.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
res= packages=
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
# aapt1 knows neither the <id name=.../> shorthand nor android:lStar (API 31).
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J gen -F app.apk
# The committed R.java stands for the app's own R.
rm gen/com/zendatra/ctnative/R.java
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
