#!/bin/sh
# aapt-package.sh AARDIR MANIFEST APPRES ANDROIDJAR RPACKAGE GENDIR APKOUT ASSETS
# Compiles app res + res/ of every exploded AAR under AARDIR (*/<name>/res) in one aapt run,
# writes R.java for the app (custom package) and for every library package (--extra-packages).
# Debian's framework-res is API 29: library res lines that use android:lStar and res folders for API 30+ are dropped.
set -e
AARDIR=$1; MANIFEST=$2; APPRES=$3; ANDROIDJAR=$4; RPKG=$5; GEN=$6; APK=$7; ASSETS=$8
set -- -S "$APPRES"
EXTRA=""
for d in "$AARDIR"/*/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # aapt1 does not know the aapt2 shorthand <id name="x"/>
  find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
  # aapt1 does not take a layout's forward @id/ reference (to a view declared further down)
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  set -- "$@" -S "$d/res"
  EXTRA="${EXTRA:+$EXTRA:}$pkg"
done
[ -d "$ASSETS" ] && set -- "$@" -A "$ASSETS"
mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$ANDROIDJAR" -J "$GEN" -F "$APK" \
  --custom-package "$RPKG" ${EXTRA:+--extra-packages "$EXTRA"} "$@"
# android:lStar was dropped above, but androidx.core's colour-state-list inflater reads its styleable index: point it
# at the library's own lStar slot, which such colour lists leave unset as well
find "$GEN" -name R.java -exec sed -i 's/^\( *public static final int \)ColorStateListItem_lStar\( = [0-9]*;\)/&\n\1ColorStateListItem_android_lStar\2/' {} +
