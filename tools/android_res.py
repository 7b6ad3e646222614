#!/usr/bin/env python3
"""The Android step of the Maven build, where no Android SDK is installed.

Usage: android_res.py MODULE_DIR [--embed APP_DIR ASSET_NAME]

Unpacks the AARs that maven-dependency-plugin copied to target/aar/main and target/aar/test:
their classes go on the class path (target/classes, target/test-classes) and their res/ folders
join the module's own in one aapt call. That call writes target/resources.apk and the R classes
of the libraries (the app's own R.java is written by hand and stays as it is). Robolectric finds
the manifest and the apk through com/android/tools/test_config.properties on the test class path.
With --embed, the app in APP_DIR is packaged by aapt into this app's assets as ASSET_NAME.
"""
import pathlib
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def aapt(manifest, res_dirs, apk, *extra):
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", str(manifest), "-I", FRAMEWORK, "-F", str(apk)]
    for res in res_dirs:
        cmd += ["-S", str(res)]
    subprocess.run(cmd + [str(e) for e in extra], check=True)


def package_name(manifest):
    return re.search(r'package="([^"]+)"', manifest.read_text()).group(1)


def unpack(aar, dest, classes):
    """Unzips one AAR, puts its classes under `classes`; returns its res folder, if any."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jar = dest / "classes.jar"
    if jar.exists():
        with zipfile.ZipFile(jar) as z:
            z.extractall(classes)
    res = dest / "res"
    if not res.is_dir() or not any(res.iterdir()):
        return None
    # aapt v1 reads no <id name="x"/>, which aapt2 writes: give it the older form.
    for values in res.glob("values*/*.xml"):
        text = values.read_text(encoding="utf-8")
        values.write_text(re.sub(r"<id name=", '<item type="id" name=', text), encoding="utf-8")
    return res


def main(argv):
    module = pathlib.Path(argv[0]).resolve()
    target = module / "target"
    manifest = module / "src/main/AndroidManifest.xml"
    package = package_name(manifest)
    unpacked = target / "aar/unpacked"
    shutil.rmtree(unpacked, ignore_errors=True)

    res_dirs, packages = [module / "src/main/res"], []
    main_aars = sorted((target / "aar/main").glob("*.aar"))
    for aar in main_aars:
        res = unpack(aar, unpacked / aar.stem, target / "classes")
        if res:
            res_dirs.append(res)
            packages.append(package_name(unpacked / aar.stem / "AndroidManifest.xml"))
    names = {aar.name for aar in main_aars}
    for aar in sorted((target / "aar/test").glob("*.aar")):
        if aar.name not in names:
            unpack(aar, unpacked / aar.stem, target / "test-classes")

    extra = []
    if "--embed" in argv:
        app, asset = argv[argv.index("--embed") + 1:][:2]
        app = pathlib.Path(app).resolve()
        assets = target / "assets"
        assets.mkdir(parents=True, exist_ok=True)
        aapt(app / "src/main/AndroidManifest.xml", [app / "src/main/res"], assets / asset)
        extra = ["-A", assets]

    r_dir = target / "generated-sources/r"
    r_dir.mkdir(parents=True, exist_ok=True)
    apk = target / "resources.apk"
    aapt(manifest, res_dirs, apk, "-m", "--non-constant-id", "-J", r_dir,
         *(["--extra-packages", ":".join(packages)] if packages else []), *extra)
    (r_dir / package.replace(".", "/") / "R.java").unlink()

    config = target / "test-classes/com/android/tools/test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                      f"android_custom_package={package}\n")


if __name__ == "__main__":
    main(sys.argv[1:])
