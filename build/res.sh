# Debian's aapt makes R (for the app, its second package com.dordavio.aepohio and every AAR) and
# target/resources.ap_ for Robolectric.
set -e
RES=(); PKGS=(com.dordavio.aepohio)
for d in deps/target/aar/*/; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F target/resources.ap_
