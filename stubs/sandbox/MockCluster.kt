// Stand-in for a Kubernetes cluster: fabric8's mock API server, its pods and events loaded from a folder's
// YAML files, and each container's log served from the folder's <pod>.<container>.log, whatever the query.
package sandbox

import io.fabric8.kubernetes.client.server.mock.KubernetesMixedDispatcher
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer
import io.fabric8.mockwebserver.Context
import io.fabric8.mockwebserver.MockWebServer
import io.fabric8.mockwebserver.http.MockResponse
import io.fabric8.mockwebserver.http.RecordedRequest
import java.io.File
import java.net.InetAddress

private val LOG_PATH = Regex("/api/v1/namespaces/[^/]+/pods/([^/?]+)/log(?:\\?.*)?")
private val CONTAINER_PARAMETER = Regex("[?&]container=([^&]+)")

fun startMockCluster(folder: File): KubernetesMockServer {
  val dispatcher = object : KubernetesMixedDispatcher(HashMap()) {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val pod = LOG_PATH.matchEntire(request.path)?.groupValues?.get(1) ?: return super.dispatch(request)
      val container = CONTAINER_PARAMETER.find(request.path)?.groupValues?.get(1)
      val log = File(folder, "$pod.$container.log")
      return if (log.isFile) MockResponse().setResponseCode(200).setHeader("Connection", "close").setBody(log.readText()) else MockResponse().setResponseCode(404)
    }
  }
  val server = KubernetesMockServer(Context(), MockWebServer(), HashMap(), dispatcher, false)
  server.init(InetAddress.getLoopbackAddress(), 0)
  server.createClient().use { client ->
    folder.listFiles { file -> file.extension == "yaml" }!!.sorted().forEach { yaml -> yaml.inputStream().use { client.load(it).create() } }
  }
  return server
}
