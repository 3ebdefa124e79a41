#!/usr/bin/env bash
# One command from a clean checkout: machine prerequisites (Debian packages), then build + tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null \
   || [ ! -f /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip fonts-dejavu-core
fi
exec mvn -B test "$@"
