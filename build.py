#!/usr/bin/env python3
"""Packs the served AARs (profile "aars" of pom.xml) into target/android/android-libs.jar with the R
classes that Debian's aapt makes from src/main/res, writes the merged manifest, the resource apk and
Robolectric's test_config.properties, then runs Maven with the given arguments."""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.join(ROOT, "src", "main")
OUT = os.path.join(ROOT, "target", "android")
JAR = os.path.join(OUT, "android-libs.jar")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "by.uniq.king_james_version_kjv_bible_offline_reader"
A = "{http://schemas.android.com/apk/res/android}"
ET.register_namespace("android", A[1:-1])


def mvn(*args):
    subprocess.run(["mvn", "-B", "-q", *args], cwd=ROOT, check=True)


def version_key(v):
    return [int(n) for n in re.findall(r"\d+", v.split("-")[0])], "-" not in v, v


def resolve():
    """The highest version of each artifact in the AARs' graph, or the one that the profile names,
    as aar or jar by its POM."""
    tree = os.path.join(OUT, "tree.txt")
    mvn("-P", "aars", "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree", "-Dverbose",
        "-DoutputFile=" + tree)
    best, named, in_aar = {}, {}, False
    for line in open(tree):
        m = re.search(r"([\w.\-]+):([\w.\-]+):(aar|jar):([\w.\-]+):\w+", line)
        if not m:
            continue
        g, a, kind, v = m.groups()
        if re.match(r"[+\\]- ", line):
            in_aar = kind == "aar"
            named[(g, a)] = v
        if in_aar and not g.startswith("org.jetbrains") and \
                version_key(v) > version_key(best.get((g, a), "0")):
            best[(g, a)] = v
    deps = []
    best.update((k, v) for k, v in named.items() if k in best)
    for (g, a), v in sorted(best.items()):
        pom = open(f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").read()
        kind = "aar" if "<packaging>aar</packaging>" in pom else "jar"
        deps.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<type>{kind}</type><exclusions><exclusion><groupId>*</groupId>"
                    f"<artifactId>*</artifactId></exclusion></exclusions></dependency>")
    flat = os.path.join(OUT, "flat.xml")
    open(flat, "w").write(
        "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>flat</artifactId>"
        f"<version>1</version><dependencies>{''.join(deps)}</dependencies></project>")
    mvn("-f", flat, "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
        "-DoutputDirectory=" + os.path.join(OUT, "libs"))


def unpack():
    """Unzips each AAR, mends the resource syntax that aapt 1 rejects; returns jars, res dirs, AARs."""
    jars, res, aars = [], [], []
    for lib in sorted(glob.glob(os.path.join(OUT, "libs", "*"))):
        if lib.endswith(".jar"):
            jars.append(lib)
            continue
        d = os.path.join(OUT, "aars", os.path.basename(lib)[:-4])
        zipfile.ZipFile(lib).extractall(d)
        aars.append(d)
        jars += [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar"))
        if os.path.isdir(os.path.join(d, "res")):
            res.append(os.path.join(d, "res"))
        for xml in glob.glob(os.path.join(d, "res", "*", "*.xml")):
            text = open(xml, encoding="utf-8").read()
            if "/values" in xml:
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr[^>]*name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
                text = re.sub(r'(<attr)\s+format="[^"]*"([^>]*name="android:)', r"\1\2", text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(xml, "w", encoding="utf-8").write(text)
    return [j for j in jars if os.path.exists(j)], res, aars


def merge_manifest(aars):
    """The app's manifest with each AAR's <application> children; same-named entries merge children."""
    tree = ET.parse(os.path.join(MAIN, "AndroidManifest.xml"))
    app = tree.getroot().find("application")
    packages = []
    for d in aars:
        lib = ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot()
        packages.append(lib.get("package"))
        for child in lib.findall("application/*"):
            same = [c for c in app if c.tag == child.tag and c.get(A + "name") == child.get(A + "name")]
            if same:
                same[0].extend(child)
            else:
                app.append(child)
    merged = os.path.join(OUT, "AndroidManifest.xml")
    text = ET.tostring(tree.getroot(), encoding="unicode").replace("${applicationId}", PACKAGE)
    open(merged, "w", encoding="utf-8").write(text)
    return merged, [p for p in packages if p and p != PACKAGE]


def prepare():
    os.makedirs(OUT, exist_ok=True)
    libs = os.path.join(OUT, "libs")
    if not os.path.isdir(libs) or os.path.getmtime(libs) < os.path.getmtime(os.path.join(ROOT, "pom.xml")):
        shutil.rmtree(libs, ignore_errors=True)
        resolve()
    jars, res, aars = unpack()
    manifest, packages = merge_manifest(aars)
    gen, classes, apk = (os.path.join(OUT, n) for n in ("gen", "r-classes", "resources.ap_"))
    aapt = subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                           "-S", os.path.join(MAIN, "res"), *sum((["-S", r] for r in res), []),
                           "-I", FRAMEWORK, "-J", os.makedirs(gen, exist_ok=True) or gen,
                           "--extra-packages", ":".join(packages), "-F", apk], capture_output=True, text=True)
    if aapt.returncode:
        sys.exit(aapt.stdout + aapt.stderr)
    subprocess.run(["javac", "-d", classes, *glob.glob(gen + "/**/*.java", recursive=True)], check=True)
    seen = set()
    with zipfile.ZipFile(JAR + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        out.writestr("com/android/tools/test_config.properties",
                     f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                     f"android_custom_package={PACKAGE}\n")
        for base, _, files in os.walk(classes):
            for f in files:
                path = os.path.join(base, f)
                out.write(path, os.path.relpath(path, classes))
        for jar in jars:
            with zipfile.ZipFile(jar) as z:
                for entry in z.infolist():
                    name = entry.filename
                    if name.endswith("/") or name in seen or name.endswith("module-info.class") or \
                            re.match(r"META-INF/(MANIFEST\.MF|[^/]+\.(SF|RSA|DSA))$", name):
                        continue
                    seen.add(name)
                    out.writestr(entry, z.read(name))
    os.replace(JAR + ".tmp", JAR)


if __name__ == "__main__":
    sources = [os.path.join(ROOT, "pom.xml"), os.path.join(MAIN, "AndroidManifest.xml")] + \
        glob.glob(os.path.join(MAIN, "res", "**", "*"), recursive=True)
    if not os.path.exists(JAR) or os.path.getmtime(JAR) < max(map(os.path.getmtime, sources)):
        prepare()
    sys.exit(subprocess.run(["mvn", "-B", *sys.argv[1:]], cwd=ROOT).returncode)
