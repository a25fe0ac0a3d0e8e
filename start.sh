#!/bin/sh
# Builds the loader, then starts the Tomcat manager stand-in and the loader
# from this checkout, with the TLS keystore and Tomcat's folders they need.
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath || exit 1
mkdir -p stubs/tomcat/webapps stubs/tomcat/common/lib stubs/tomcat/common/classes logs
prop() { sed -n "s/^$1=//p" target/classes/conf/server.properties; }
[ -f LicenseKey ] || keytool -genkeypair -keyalg RSA -alias loader -dname CN=localhost -validity 3650 \
    -storetype JKS -keystore LicenseKey -storepass "$(prop keystorePassword)" -keypass "$(prop keyPassword)" || exit 1
java stubs/TomcatManager.java target/classes/conf/server.properties &
stub=$!
trap 'kill $stub' EXIT INT TERM
java -cp "target/classes:$(cat target/classpath)" loader.loader_2
