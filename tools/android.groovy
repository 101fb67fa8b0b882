// Android build step for Maven (run by gmavenplus in the initialize phase).
// 1. Collects the graph of the AARs listed in the never-activated profile "android-aars" (POMs only),
//    picks one version per artifact (dependencyManagement pin, else the highest seen), downloads
//    each .aar or .jar and unpacks every AAR once under target/aars.
// 2. Replaces the project's dependencies with a flat list: each AAR's classes.jar (and libs/*.jar)
//    as system scope, each other jar without its own dependencies; then resolves them again.
// 3. Runs Debian's aapt over the app's and the libraries' resources: R for every package, the
//    resource package and com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.RepositoryUtils
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.apache.maven.project.DefaultDependencyResolutionRequest
import org.apache.maven.project.ProjectDependenciesResolver
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.resolution.ArtifactDescriptorPolicy

def unzip(File zip, File dest) {
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.isDirectory()) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { o -> o << z.getInputStream(e) }
        }
    }
}

def copyTree(File from, File to) {
    from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(to, from.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        java.nio.file.Files.copy(f.toPath(), out.toPath())
    }
}

def target = new File(project.build.directory)
def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null
rs.artifactDescriptorPolicy = { s, r -> ArtifactDescriptorPolicy.IGNORE_ERRORS } as ArtifactDescriptorPolicy

def profile = project.model.profiles.find { it.id == 'android-aars' }
def roots = profile.dependencies.collect {
    new org.eclipse.aether.graph.Dependency(new DefaultArtifact(it.groupId, it.artifactId, '', 'pom', it.version), 'compile')
}
def graph
try {
    graph = system.collectDependencies(rs, new CollectRequest(roots, null, repos)).root
} catch (DependencyCollectionException e) {
    graph = e.result.root
}

// Breadth first, so that nearer libraries come first (their resources win in aapt).
def versions = new LinkedHashMap<String, Set<String>>()
def seen = new HashSet<String>()
def queue = new ArrayDeque(graph.children)
while (!queue.isEmpty()) {
    def node = queue.poll()
    def a = node.artifact
    if (a == null) continue
    def ga = "${a.groupId}:${a.artifactId}".toString()
    versions.computeIfAbsent(ga) { new LinkedHashSet<String>() } << a.version
    if (seen.add("$ga:${a.version}".toString())) queue.addAll(node.children)
}
def pins = (project.dependencyManagement?.dependencies ?: []).collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it.version] }
def direct = project.dependencies.collect { "${it.groupId}:${it.artifactId}".toString() } as Set

def resolve = { String g, String a, String ext, String v ->
    try {
        system.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, '', ext, v), repos, null)).artifact.file
    } catch (Exception ignored) { null }
}
// Sibling versions that a picked POM's dependencyManagement asks for count as seen too (as Gradle's
// constraints do), so that e.g. all lifecycle artifacts meet at one version.
def pick = { ga -> pins[ga] ?: versions[ga].max { new ComparableVersion(it) } }
versions.keySet().toList().each { ga ->
    def (g, a) = ga.split(':')
    def pom = resolve(g, a, 'pom', pick(ga))
    if (pom == null) return
    def managed = (pom.getText('UTF-8') =~ /(?s)<dependencyManagement>(.*?)<\/dependencyManagement>/)
    if (!managed.find()) return
    (managed.group(1) =~ /(?s)<groupId>([^<]+)<\/groupId>\s*<artifactId>([^<]+)<\/artifactId>\s*<version>\[?([^<\]]+)\]?<\/version>/).each { m ->
        def key = "${m[1]}:${m[2]}".toString()
        if (versions.containsKey(key)) versions[key] << m[3]
    }
}
def flat = []
def libraries = []   // [res dir, package, has R]
def aarDir = new File(target, 'aars')
versions.each { ga, vs ->
    if (ga in direct) return
    def (g, a) = ga.split(':')
    def v = pick(ga)
    def pom = resolve(g, a, 'pom', v)
    def packaging = pom ? ((pom.getText('UTF-8') =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }) : 'jar'
    if (packaging == 'pom') return
    def file = packaging == 'aar' ? resolve(g, a, 'aar', v) : null
    if (file == null) {
        def jar = resolve(g, a, 'jar', v)
        if (jar == null) { log.info("android: no artifact for $ga:$v"); return }
        flat << new Dependency(groupId: g, artifactId: a, version: v, exclusions: [new Exclusion(groupId: '*', artifactId: '*')])
        return
    }
    def dir = new File(aarDir, "$g-$a-$v")
    if (!dir.isDirectory()) {
        def tmp = new File(aarDir, "${g}-${a}-${v}.tmp"); tmp.deleteDir(); tmp.mkdirs()
        unzip(file, tmp)
        tmp.renameTo(dir)
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    jars.findAll { it.isFile() }.eachWithIndex { jar, i ->
        flat << new Dependency(groupId: g, artifactId: i == 0 ? a : "$a--${jar.name}", version: v, scope: 'system', systemPath: jar.absolutePath)
    }
    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    def pkg = (new File(dir, 'AndroidManifest.xml').getText('UTF-8') =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' }
    if (res.isDirectory() || (rtxt.isFile() && rtxt.length() > 0)) libraries << [res, pkg, rtxt.isFile() && rtxt.length() > 0, "$g-$a-$v"]
}
project.model.dependencies = project.dependencies + flat
project.dependencyArtifacts = null
def resolver = session.container.lookup(ProjectDependenciesResolver)
def result = resolver.resolve(new DefaultDependencyResolutionRequest(project, session.repositorySession))
def artifacts = new LinkedHashSet()
RepositoryUtils.toArtifacts(artifacts, result.dependencyGraph.children, [project.artifact.id], null)
project.resolvedArtifacts = artifacts

// Resources: copies of the libraries' res that aapt v1 (API 29 framework) accepts.
def fixed = new File(target, 'aar-res')
def resDirs = []
libraries.each { res, pkg, hasR, name ->
    if (!res.isDirectory()) return
    def copy = new File(fixed, name)
    if (!copy.isDirectory()) {
        def tmp = new File(fixed, "${name}.tmp"); tmp.deleteDir(); tmp.mkdirs()
        copyTree(res, tmp)
        tmp.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.getText('UTF-8')
            def changed = text
                .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr[^>]*name="android:lStar"[^>]*\/>/, '')
                .replaceAll(/<item name="android:clipToOutline">[^<]*<\/item>/, '')
                .replaceAll(/@android:dimen\/system_app_widget_background_radius/, '16dp')
                .replaceAll(/@android:dimen\/system_app_widget_inner_radius/, '8dp')
                .replaceAll(/@android:color\/system_[a-z0-9_]+/, '#FF7A7A7A')
            if (changed != text) f.setText(changed, 'UTF-8')
        }
        tmp.renameTo(copy)
    }
    resDirs << copy
}
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir(); rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def base = project.basedir
def packages = libraries.findAll { it[2] }.collect { it[1] }.unique()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path, '--custom-package', 'ru.zalvafen.app',
           '--extra-packages', packages.join(':'), '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
// androidx.core reads ColorStateListItem_android_lStar, whose attr API 29 lacks: the same index as lStar.
def coreR = new File(rDir, 'androidx/core/R.java')
if (coreR.isFile()) {
    def text = coreR.getText('UTF-8')
    def m = text =~ /public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);/
    if (m.find() && !text.contains('ColorStateListItem_android_lStar')) {
        coreR.setText(text.replace(m.group(0), m.group(0) + "\n    public static final int ColorStateListItem_android_lStar=${m.group(2)};"), 'UTF-8')
    }
}
project.addCompileSourceRoot(rDir.path)
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.absolutePath
props['android_merged_manifest'] = new File(base, 'src/main/AndroidManifest.xml').absolutePath
props['android_merged_assets'] = new File(base, 'src/main/assets').absolutePath
props['android_custom_package'] = 'ru.zalvafen.app'
config.withWriter { props.store(it, null) }
log.info("android: ${flat.size()} libraries on the class path, R for ${packages.size() + 1} packages")
