#!/bin/sh
# Unpacks the AARs and has Debian's aapt make R and the resource table (target/r.ap_).
cd target
for a in dependency/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res" && P=$P:`grep -om1 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-`
done
# aapt v1 refuses <id> tags, forward @id references and format on android: attributes
find dependency -name '*.xml' | xargs sed -i -e 's/<id /<item type="id" /' -e 's/"@id/"@+id/g' -e 's/ format="[^"]*" name="android:/ name="android:/'
mkdir -p gen
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J gen -F r.ap_ && javac -d classes `find gen -name R.java`
