#!/usr/bin/env python3
"""Готовит сборку: Maven не кладёт AAR на class path, поэтому classes.jar каждого AAR (с libs/*.jar)
ставится в локальный репозиторий как jar тех же координат; затем aapt (Debian) собирает ресурсы
приложения и библиотек в target/aapt/resources.ap_ и R-классы в target/generated-sources/r."""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def mvn(*args):
    return subprocess.run(["mvn", "-B", *args], cwd=ROOT, capture_output=True, text=True)


def repo_path(g, a, v, ext):
    return os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.{ext}")


def install_classes(g, a, v):
    """Ставит classes.jar из AAR как jar тех же координат."""
    aar = repo_path(g, a, v, "aar")
    if not os.path.exists(aar):
        r = mvn("dependency:get", f"-Dartifact={g}:{a}:{v}:aar", "-Dtransitive=false")
        if r.returncode != 0:
            sys.exit(f"нет AAR {g}:{a}:{v}\n{r.stdout[-2000:]}")
    jar = repo_path(g, a, v, "jar")
    seen = set()
    with zipfile.ZipFile(aar) as src, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        inner = [n for n in src.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in inner:
            with zipfile.ZipFile(src.open(name)) as part:
                for entry in part.infolist():
                    if entry.filename not in seen:
                        seen.add(entry.filename)
                        out.writestr(entry, part.read(entry.filename))
    os.replace(jar + ".tmp", jar)


def resolve_jars():
    for _ in range(10):
        r = mvn("dependency:resolve")
        if r.returncode == 0:
            return
        missing = re.findall(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)(?: \(absent\))?[,:]", r.stdout.split("could not be resolved:")[-1])
        missing = [m for m in dict.fromkeys(missing) if not m[0].startswith("ru.ixdario")]
        if not missing:
            sys.exit(r.stdout[-4000:])
        for g, a, v in missing:
            install_classes(g, a, v)
    sys.exit("зависимости не сошлись")


def library_aars():
    out = os.path.join(TARGET, "deps.txt")
    r = mvn("dependency:list", f"-DoutputFile={out}", "-DexcludeTransitive=false", "-Dsort=true")
    if r.returncode != 0:
        sys.exit(r.stdout[-4000:])
    aars = []
    for line in open(out):
        m = re.match(r"\s+([\w.\-]+):([\w.\-]+):(jar|aar):([\w.\-]+):", line)
        if m and os.path.exists(repo_path(m[1], m[2], m[4], "aar")):
            aars.append(repo_path(m[1], m[2], m[4], "aar"))
    return list(dict.fromkeys(aars))


def extract_res(aar, dest):
    """Распаковывает res/ библиотеки с правками под aapt из Android 10; возвращает её пакет."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode())[1]
        has_res = False
        for name in z.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            has_res = True
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
                data = text.encode()
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package, has_res


def run_aapt(aars):
    work = os.path.join(TARGET, "aapt")
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(work)
    # aapt из Android 10 не знает specialUse (API 34): ему — манифест без этого атрибута, Robolectric читает исходный.
    manifest = os.path.join(work, "AndroidManifest.xml")
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml")) as f:
        text = f.read().replace('android:foregroundServiceType="specialUse"', "")
    with open(manifest, "w") as f:
        f.write(text)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", manifest, "-I", FRAMEWORK,
            "-S", os.path.join(ROOT, "src/main/res")]
    packages = []
    for i, aar in enumerate(aars):
        dest = os.path.join(work, "lib%d" % i)
        package, has_res = extract_res(aar, dest)
        packages.append(package)
        if has_res:
            args += ["-S", os.path.join(dest, "res")]
    args += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen,
             "-F", os.path.join(work, "resources.ap_")]
    r = subprocess.run(args, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit(r.stderr[-4000:])
    core_r = os.path.join(gen, "androidx", "core", "R.java")
    if os.path.exists(core_r):
        text = open(core_r).read()
        if "ColorStateListItem_android_lStar" not in text:
            text = text.replace("public static final int ColorStateListItem_alpha",
                                "public static final int ColorStateListItem_android_lStar=0;\n"
                                "        public static final int ColorStateListItem_alpha", 1)
            open(core_r, "w").write(text)


def stand_ins():
    """Заглушки из stubs/: нативный SIP-движок, сертификат/hosts локального бэкенда, его APK и выпуск этой сборки."""
    subprocess.run(["sh", os.path.join(ROOT, "stubs/telefonia_sip/build.sh"), os.path.join(TARGET, "native")], check=True)
    backend = os.path.join(TARGET, "backend")
    if not os.path.exists(os.path.join(backend, "truststore.p12")):
        subprocess.run(["sh", os.path.join(ROOT, "stubs/backend/gencert.sh"), backend], check=True, stdout=subprocess.DEVNULL)
    with open(os.path.join(ROOT, "src/main/AndroidManifest.xml")) as f:
        own = re.search(r'versionCode="(\d+)"\s+android:versionName="([^"]+)"', f.read()).groups()
    for name, code, version in (("release", "110", "26.9.0"), ("current", *own)):
        if not os.path.exists(os.path.join(backend, name + ".apk")):
            subprocess.run(["sh", os.path.join(ROOT, "stubs/backend/make_apk.sh"), backend, name, code, version],
                           check=True, stdout=subprocess.DEVNULL)
    # Сервер обновлений всегда отдаёт хотя бы текущий выпуск — эту сборку.
    subprocess.run(["python3", os.path.join(ROOT, "stubs/backend/admin.py"), "--state", os.path.join(backend, "state.json"),
                    "publish", os.path.join(backend, "current.apk"), "--version-code", own[0], "--version-name", own[1],
                    "--current"], check=True, stdout=subprocess.DEVNULL)


if __name__ == "__main__":
    os.makedirs(TARGET, exist_ok=True)
    resolve_jars()
    run_aapt(library_aars())
    stand_ins()
    print("prepare: ok")
