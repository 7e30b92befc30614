#!/bin/bash
# Unpacks the AARs Maven copied into target/aar (their classes onto the class path) and runs
# Debian's aapt over src/main/res with the AARs' res: R and target/resources.ap_.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
args=() extra=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    # androidx.test:monitor is Robolectric's, so it goes with the tests
    case $name in *.monitor) out=$T/test-classes ;; *) out=$T/classes ;; esac
    unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    args+=(-S "$dir/res")
    extra+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
  fi
done
extra+=(com.zenvetia.ppbasicsupport)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"
