#!/bin/bash
# Puts the AndroidX libraries of androidx.txt (fetched alone: their POMs don't resolve) into
# target/classes, with R classes and target/app.ap_ for Robolectric from Debian's aapt.
set -e
[ -f target/app.ap_ ] && exit 0
mkdir -p target/aar target/classes target/gen
xargs -P 4 -I % mvn -B -q dependency:copy -Dartifact=% -DoutputDirectory=target/aar < androidx.txt
for f in target/aar/*.jar; do unzip -qo "$f" -d target/classes; done
for f in target/aar/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # This aapt knows neither <id name="x"/> nor android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res --extra-packages "${packages#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/gen -F target/app.ap_
# The app's R is src/main/java.
rm target/gen/uk/co/dorrelor/lumiximporter/R.java
javac -d target/classes $(find target/gen -name R.java)
