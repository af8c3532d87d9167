#!/bin/sh
# Build step for the comic server stand-in: target/hosts points every host name in the code's URLs
# at this machine, and target/comicserver.p12 holds the stand-in's TLS key for the https host names.
# The tests' JVM is given both (jdk.net.hosts.file, javax.net.ssl.trustStore).
set -e
cd "$(dirname "$0")/../.."
mkdir -p target
urls=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' src/main/java | sort -u)
{
    echo "127.0.0.1 localhost"
    echo "$urls" | sed -E 's#^https?://#127.0.0.1 #' | sort -u
} > target/hosts
# Made anew on each build, so the key names every https host that the code names now.
rm -f target/comicserver.p12
names=$(echo "$urls" | grep '^https://' | sed 's#^https://#dns:#' | paste -sd, -)
keytool -genkeypair -alias comicserver -keyalg RSA -keysize 2048 -validity 36500 \
    -dname CN=comicserver -ext "SAN=$names" -storetype PKCS12 \
    -keystore target/comicserver.p12 -storepass changeit -keypass changeit
