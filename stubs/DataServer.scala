// Stand-in for the gene expression data server, which can't be had here: a small HTTP server on
// localhost that computes its /results and /samples replies from stubs/data.json.
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetSocketAddress, URI, URLDecoder}
import org.json4s._
import org.json4s.native.JsonMethods._
import com.raltario.garuda.otgdata.OTGData

object DataServer {
  implicit val formats = DefaultFormats
  val data = parse(OTGData.readLines("stubs/data.json").mkString("\n"))

  def ids(q: Map[String, String]) = q("sampleIdFilter").split('|').toList

  def samples(q: Map[String, String]) =
    ids(q).flatMap(id => (data \ "samples").children.find(_ \ "sampleId" == JString(id)))

  /** One run of elements a probe, one element a requested sample; each sample holds
    * [log2fold, p-value, absolute] in the data file. */
  def results(q: Map[String, String]) = {
    val assays = q.get("assayIdFilter").map(_.split(',').toSet)
    val pMax = q.get("pValueMax").map(_.toDouble)
    for {
      p <- (data \ "probes").children
      if assays.forall(_((p \ "assayId").extract[String]))
      v = ids(q).map(id => (p \ id).children).filter(_.nonEmpty)
      run <- (q("valueTypeFilter") match {
        case "log2fold" => Some(v.map(x => (x(0), x(1))))
        case "absolute" => Some(v.map(x => (x(2), JNull)))
        case _          => None
      }).toList
      if pMax.forall(m => run.exists(_._2 match { case JDouble(pv) => pv <= m; case _ => false }))
      ((value, pvalue), i) <- run.zipWithIndex
      elem = JObject("value" -> value, "pvalue" -> pvalue)
    } yield if (i > 0) elem else
      JObject(("assayId" -> p \ "assayId") :: ("geneSymbols" -> p \ "geneSymbols") :: elem.obj)
  }

  def reply(e: HttpExchange, field: String, body: Map[String, String] => List[JValue]) {
    val q = Option(e.getRequestURI.getRawQuery).mkString.split("&")
      .map(_.split("=", 2).map(URLDecoder.decode(_, "UTF-8"))).collect { case Array(k, v) => k -> v }
    val b = compact(render(JObject(field -> JArray(body(q.toMap))))).getBytes("UTF-8")
    e.sendResponseHeaders(200, b.length)
    e.getResponseBody.write(b)
    e.close()
  }

  def start(): HttpServer = {
    val port = new URI(OTGData.serverUrl).getPort
    val s = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    s.createContext("/samples", reply(_, "samples", samples))
    s.createContext("/results", reply(_, "results", results))
    s.start()
    s
  }

  def main(args: Array[String]) { start() }
}
