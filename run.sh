#!/usr/bin/env bash
# Opens the view in an Equinox runtime, with the example application sdr.example.ExampleHost
# standing in for the Eclipse IDE: each folder of Java sources given becomes a Java project.
#   ./run.sh example/counter
set -euo pipefail
folders=()
for folder in "$@"; do
	folders+=("$(cd "$folder" && pwd)")
done
cd "$(dirname "$0")"
runtime=target/runtime

# the plug-in, and the bundles it requires from Maven Central
mvn -B -q package -DskipTests
rm -rf "$runtime"
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DincludeScope=runtime \
	-DexcludeGroupIds=p2.eclipse.plugin -Dmdep.useRepositoryLayout=true -DoutputDirectory="$runtime/bundles"

bundles=""
for jar in target/sdr-1.0.0-SNAPSHOT.jar $(find "$runtime/bundles" -name '*.jar' | sort); do
	unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' > /dev/null || continue
	case "$jar" in
		*/org.eclipse.osgi-*) framework=$jar; continue ;;
		*/org.eclipse.equinox.common-*|*/org.apache.felix.scr-*) start=@2:start ;;
		*/org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
	esac
	bundles+="${bundles:+,}reference:file:$PWD/$jar$start"
done
mkdir -p "$runtime/configuration"
cat > "$runtime/configuration/config.ini" <<CONFIG
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=sdr.example
CONFIG

exec java -jar "$framework" -configuration "$runtime/configuration" -data "$runtime/workspace" -consoleLog "${folders[@]}"
