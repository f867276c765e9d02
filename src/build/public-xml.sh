#!/usr/bin/env bash
# Prints values/public.xml for the app's resources: every name that R.java lists and res/ defines,
# pinned to R.java's id, so that the hand-kept R.java stays the app's R class.
# attr and anim stay unpinned: Debian's aapt always gives attr the type 0x01, where R.java has anim.
# usage: public-xml.sh R.java res-dir
set -euo pipefail
rjava=$1 res=$2
defined() { # "type name" for each resource defined under res/
  for d in "$res"/*/; do
    t=$(basename "$d"); t=${t%%-*}
    [ "$t" = values ] && continue
    for f in "$d"*; do [ -f "$f" ] && n=$(basename "$f") && echo "$t ${n%%.*}"; done
  done
  cat "$res"/values*/*.xml 2>/dev/null | grep -oE '<(string|color|dimen|style|array|string-array|item type="id")[^>]*name="[^"]+"' \
    | sed -E 's/^<item type="id".*name="([^"]+)"/id \1/; s/^<string-array/<array/; s/^<([a-z]+)[^>]*name="([^"]+)"/\1 \2/'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$res" | sed 's|^@+id/|id |' || true
}
echo '<?xml version="1.0" encoding="utf-8"?>'
echo '<resources>'
{ defined | sort -u; echo '--'; cat "$rjava"; } | awk '
  !r && $0 == "--" { r = 1; next }
  !r { n = $2; gsub(/\./, "_", n); real[$1 SUBSEP n] = $2; next }
  /static final class/ { type = $5 }
  /public static final int / && type != "attr" && type != "anim" && type != "styleable" {
    name = $5; id = $7; sub(/;/, "", id)
    if ((type SUBSEP name) in real) {
      if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
      printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, real[type SUBSEP name], id
    }
  }'
echo '</resources>'
