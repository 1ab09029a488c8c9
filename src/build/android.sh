#!/bin/bash
# Unpacks the AndroidX aars, makes R and target/resources.ap_ with Debian's aapt, builds the native engine.
set -e
cd "$(dirname "$0")/../.."
T=target; JH=${1:-$JAVA_HOME}
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r $T/native
S=""; P=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  if [ ! -d $d ]; then
    mkdir -p $d && unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'
    [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
for a in $T/test-aars/*.aar; do unzip -p $a classes.jar > $T/t.jar && unzip -qo $T/t.jar -d $T/test-classes -x 'META-INF/*'; done; rm -f $T/t.jar
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:}:com.mopub.mobileads \
  -J $T/generated-sources/r -F $T/resources.ap_
gcc -shared -fPIC -O2 -o $T/native/libnative.so src/main/cpp/*.c -I$JH/include -I$JH/include/linux \
  $(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil)
