#!/usr/bin/env bash
# The Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# unpack the AARs that maven-dependency-plugin copied to target/aar, run Debian's aapt to make the
# R classes and target/resources.ap_, then compile the Kotlin sources with the embeddable Kotlin
# 1.7.22 compiler and the kotlin-android-extensions plugin. javac (maven-compiler-plugin) follows.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$t/classes" "$t/aar-x" "$t/generated-sources/r" "$t/robolectric-config/com/android/tools"

# 1. AARs: classes (and bundled libs) into target/classes; res dirs and packages for aapt.
if [ ! -f "$t/aar-x/.done" ] || [ -n "$(find "$t/aar" -newer "$t/aar-x/.done" -name '*.aar')" ]; then
  for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$t/aar-x/$name" && mkdir -p "$t/aar-x/$name"
    unzip -qo "$aar" -d "$t/aar-x/$name"
    # aapt v1 reads ids declared as <item type="id">, not as <id>
    find "$t/aar-x/$name" -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    for jar in "$t/aar-x/$name/classes.jar" "$t/aar-x/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
    done
  done
  touch "$t/aar-x/.done"
fi
res_args=() packages=()
for dir in "$t"/aar-x/*/; do
  name=$(basename "$dir")
  case "$name" in com.android.support.*|android.arch.*) continue ;; esac  # classes only (ARouter's)
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' com.elmemex.cleaning com.ixravo.module_battery "${packages[@]}" | sort -u | paste -sd:)

# 2. aapt: R.java for every package, and the resource package Robolectric loads.
if [ ! -f "$t/resources.ap_" ] || [ -n "$(find "$base/src/main/res" "$manifest" -newer "$t/resources.ap_" | head -1)" ]; then
  rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
  aapt package -f -m -M "$manifest" -I "$framework" -S "$base/src/main/res" "${res_args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_.tmp" \
    || [ -n "${AAPT_OPTIONAL:-}" ]
  mv "$t/resources.ap_.tmp" "$t/resources.ap_" 2>/dev/null || true
fi
cat > "$t/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=com.elmemex.measure
PROPS

# 3. Kotlin, only when a source or resource changed since the last compile.
stamp=$t/kotlin.stamp
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/java" "$base/stubs" "$base/src/main/res" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
jars=$(tr ':' '\n' < "$t/compile-classpath.txt" | grep -v '\.aar$' | paste -sd:)  # AAR classes are in target/classes
cp="$t/kotlinc/kotlin-stdlib-1.7.22.jar:$t/classes:$jars"
java -Xmx2g -cp "$t/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -Xskip-metadata-version-check -jvm-target 17 -nowarn \
  -Xnullability-annotations=@android.annotation:ignore \
  -Xplugin="$(ls "$t"/kotlinc-plugin/kotlin-android-extensions-*.jar)" \
  -P plugin:org.jetbrains.kotlin.android:package=com.elmemex.measure \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res" \
  -cp "$cp" -d "$t/kotlin-classes" "$base/src/main/java" "$base/stubs" "$t/generated-sources/r"
cp -r "$t/kotlin-classes/." "$t/classes/"  # kotlinc leaves its -d folder off its own class path
touch "$stamp"
