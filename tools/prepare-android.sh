#!/usr/bin/env bash
# Run by Maven before compiling (see pom.xml); $1 is Maven's local repository.
# Maven cannot resolve the androidx graph (AARs named without a type, strict ranges) nor put an AAR on
# a class path, so each artifact of tools/android-deps.txt is resolved alone, unpacked into
# target/classes ([main]) or target/test-classes ([test]), and Debian's aapt makes the R classes and
# the resource apk that Robolectric reads.
set -euo pipefail
repo=$1 t=target
[ -f $t/android.done ] && exit 0
rm -rf $t/deps $t/gen && mkdir -p $t/deps/res $t/gen $t/classes $t/test-classes/com/android/tools
list=$(grep -v '^#' tools/android-deps.txt)
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  grep ':' <<<"$list" | while IFS=: read -r g a v ty; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$ty</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'; } > $t/deps/pom.xml
mvn -q -B -f $t/deps/pom.xml dependency:resolve
out=$t/classes res=(-S src/main/res) pkgs=()
while IFS=: read -r g a v ty; do
  [ "$g" = "[test]" ] && out=$t/test-classes
  [ -z "$a" ] && continue
  f=$repo/${g//.//}/$a/$v/$a-$v.$ty
  [ "$ty" = jar ] && { unzip -qo "$f" -x '*module-info.class' -d $out; continue; }
  d=$t/deps/$g.$a
  unzip -qo "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x '*module-info.class' -d $out; done
  if [ -d $d/res ]; then
    # aapt v1 knows neither the <id name="x"/> short form nor android:lStar (API 31).
    cp -r $d/res $t/deps/res/$g.$a
    find $t/deps/res/$g.$a -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^/]*\/>/<item name="\1" type="id"\/>/g' -e '/android:lStar/d' {} +
    res+=(-S $t/deps/res/$g.$a)
  fi
  [ -s $d/R.txt ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
done <<<"$list"
IFS=: eval 'extra="${pkgs[*]}"'
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen --extra-packages "$extra" -F $t/app.ap_
# androidx.core reads ColorStateListItem_android_lStar: the index of lStar.
find $t/gen -name R.java -exec sed -i 's/^\( *public static int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/' {} +
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$PWD/$t/app.ap_" \
  "android_merged_assets=$PWD/src/main/assets" "android_custom_package=com.zenveria.lakousante" \
  > $t/test-classes/com/android/tools/test_config.properties
touch $t/android.done
