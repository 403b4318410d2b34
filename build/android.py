#!/usr/bin/env python3
"""Android build step for Maven (called by exec-maven-plugin in generate-sources).

1. Copies src/main/java, less the files named in build/not-compiling.txt, to target/android/src
   (the only Kotlin source root).
2. Unpacks the AARs that maven-dependency-plugin copied: classes into target/classes (test AARs into
   target/test-classes), res/ into a staging folder (with the two fixes Debian's aapt v1 needs).
3. Merges the app manifest with the libraries' manifests.
4. Runs aapt: R.java for the app and every library package, and the resource package for Robolectric.
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")
NAME = "{%s}name" % ANDROID
APP_ID = "com.zenmelix.app"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

target = os.path.abspath(sys.argv[1])
base = os.getcwd()
work = os.path.join(target, "android")


def copy_sources():
    with open(os.path.join(base, "build", "not-compiling.txt")) as f:
        left_out = {l.strip() for l in f if l.strip() and not l.startswith("#")}
    src_root = os.path.join(base, "src", "main", "java")
    out = os.path.join(work, "src")
    shutil.rmtree(out, ignore_errors=True)
    for d, _, files in os.walk(src_root):
        for name in files:
            path = os.path.join(d, name)
            rel = os.path.relpath(path, src_root)
            if rel in left_out:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def unpack_jar(data, classes):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or (entry.startswith("META-INF/") and not entry.startswith("META-INF/services/")
                                       and not entry.endswith(".kotlin_module")):
                continue
            dest = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as out:
                out.write(jar.read(entry))


def fix_values(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    fixed = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    fixed = fixed.replace('<attr name="android:lStar"/>', "")
    if fixed != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(fixed)


def unpack_aars():
    """Returns [(package, res dir or None, manifest root)] for every AAR."""
    libs = []
    seen = set()
    for kind, classes in (("main", os.path.join(target, "classes")), ("test", os.path.join(target, "test-classes"))):
        folder = os.path.join(work, "aars", kind)
        if not os.path.isdir(folder):
            continue
        for name in sorted(os.listdir(folder)):
            if not name.endswith(".aar") or name in seen:
                continue
            seen.add(name)
            aar = os.path.join(folder, name)
            stage = os.path.join(work, "staged", name[:-4])
            stamp = os.path.join(stage, ".done")
            with zipfile.ZipFile(aar) as z:
                if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
                    shutil.rmtree(stage, ignore_errors=True)
                    os.makedirs(stage)
                    for entry in z.namelist():
                        if entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                            z.extract(entry, stage)
                    for entry in z.namelist():
                        if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                            unpack_jar(io.BytesIO(z.read(entry)), classes)
                    for d, _, files in os.walk(os.path.join(stage, "res")):
                        if os.path.basename(d).startswith("values"):
                            for f in files:
                                fix_values(os.path.join(d, f))
                    open(stamp, "w").close()
            manifest = ET.parse(os.path.join(stage, "AndroidManifest.xml")).getroot()
            rtxt = os.path.join(stage, "R.txt")
            has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
            res = os.path.join(stage, "res")
            libs.append((manifest.get("package"), res if os.path.isdir(res) else None, manifest, has_r))
    return libs


def merge_manifest(libs):
    tree = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
    root = tree.getroot()
    app = root.find("application")
    for _, _, lib, _ in libs:
        for node in lib:
            if node.tag in ("uses-permission", "uses-permission-sdk-23"):
                if not any(p.get(NAME) == node.get(NAME) for p in root.findall(node.tag)):
                    root.insert(0, node)
        lib_app = lib.find("application")
        if lib_app is None:
            continue
        for node in lib_app:
            same = [n for n in app if n.tag == node.tag and n.get(NAME) == node.get(NAME)]
            if not same:
                app.append(node)
                continue
            for child in node:  # e.g. androidx.startup's provider: join the meta-data entries
                if not any(c.tag == child.tag and c.get(NAME) == child.get(NAME) for c in same[0]):
                    same[0].append(child)
    text = ET.tostring(root, encoding="unicode").replace("${applicationId}", APP_ID)
    path = os.path.join(work, "AndroidManifest.xml")
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)
    return path


def run_aapt(libs, manifest):
    gen = os.path.join(work, "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    packages = sorted({p for p, _, _, has_r in libs if has_r})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
           "-I", FRAMEWORK, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages),
           "-S", os.path.join(base, "src", "main", "res")]
    for _, res, _, _ in libs:
        if res:
            cmd += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    return apk


def write_test_config(manifest, apk):
    folder = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_ID))


copy_sources()
libraries = unpack_aars()
merged = merge_manifest(libraries)
write_test_config(merged, run_aapt(libraries, merged))
