#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs them from the project root.
#   resources: unpacks the classes of every AAR into target/classes, then Debian's aapt compiles
#              the app's res, stubs/res and each AAR's res into R.java for every package and one .ap_
#   assets:    (host runs only) adds the example games that TestRoms makes to the .ap_'s assets
#   native:    builds libemu_frontend.so with gcc and lays Debian's mGBA core beside it under the
#              name EmuSystem.coreFileName, as Android's installer lays jniLibs into nativeLibraryDir
set -euo pipefail
T=target

resources() {
    rm -rf "$T/aar" "$T/generated-sources/r"
    mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
    local res=(-S src/main/res -S stubs/res) packages=()
    for aar in "$T"/aars/*.aar; do
        local dir="$T/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
        if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
            # aapt 10 knows neither the API 31 attribute lStar nor <id name="x"/> written without a type.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<attr name="android:lStar"/>##g' \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
    packages+=(ru.evtatia.sdk.auth)
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -M src/main/AndroidManifest.xml "${res[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk \
        -J "$T/generated-sources/r" -F "$T/resources.ap_"
}

assets() {
    rm -rf "$T/host" && java -cp "$1" com.example.dendysegaemu.TestRoms "$T/host"
    jar ufM "$T/resources.ap_" -C "$T/host" assets
}

native() {
    mkdir -p "$T/jniLibs"
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I/usr/include/libretro-common \
        -o "$T/jniLibs/libemu_frontend.so" src/main/c/emu_frontend.c -lGLESv2 -ldl -lpthread
    cp "/usr/lib/$(gcc -print-multiarch)/libretro/mgba_libretro.so" "$T/jniLibs/libcore_mgba.so"
}

"$@"
