# Called by Maven (maven-antrun-plugin) with every resolved AAR: unpacks their classes into
# target/classes, then aapt makes R for the app and each library and the resource apk Robolectric loads.
cd target
mkdir -p aar gen
for a; do n=$((n+1)); unzip -qo $a -d aar/$n; unzip -qo aar/$n/classes.jar -d classes; done
# Lets Debian's aapt (Android 10) read the newer libraries' resources
sed -i 's/<id /<item type="id" /;s/format="[a-z]*" name="android:/name="android:/g;s/"@id\//"@+id\//g' aar/*/res/*/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(printf ' -S %s' aar/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.apk --extra-packages \
  $(for d in aar/*; do [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml; done | paste -sd:)
javac -d classes $(find gen -name R.java)
