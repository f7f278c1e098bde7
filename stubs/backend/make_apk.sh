#!/bin/sh
# Stand-in for the update server's release APKs (a real release can't be had): builds a small real
# APK (package ru.ixdario.android, the given versionCode/versionName) with aapt and signs it (v1,
# jarsigner) with a key made here, so it never passes the app's signing check. Output: <dir>/<name>.apk
set -e
usage="usage: make_apk.sh <dir> <name> <versionCode> <versionName>"
dir=${1:?$usage} name=${2:?$usage} code=${3:?$usage} version=${4:?$usage}
mkdir -p "$dir"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="ru.ixdario.android" android:versionCode="$code" android:versionName="$version">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29"/>
    <application android:label="Telefonia" android:hasCode="false"/>
</manifest>
EOF
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
rm -f "$dir/release-key.p12"
keytool -genkeypair -keystore "$dir/release-key.p12" -storetype PKCS12 -storepass changeit -alias release \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Telefonia release stand-in" >/dev/null 2>&1
jarsigner -keystore "$dir/release-key.p12" -storetype PKCS12 -storepass changeit \
    -signedjar "$dir/$name.apk" "$work/unsigned.apk" release >/dev/null
echo "$dir/$name.apk"
