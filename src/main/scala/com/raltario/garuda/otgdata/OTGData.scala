/*
 * Fetches expression results for the given samples and genes from a server and writes them as CSV.
 * The server URL and output path come from the first two lines of server_url.txt, read when the
 * object is initialised. printCsv sends a single HTTP request with the filters and parses the JSON
 * reply. It then builds the header from sample details fetched through OTGSamples. handleResults
 * cuts the flat results array into rows of one cell per sample, and each row's first cell also
 * carries the probe and its gene symbols.
 */
package com.raltario.garuda.otgdata

import scalaj.http.{Http, HttpOptions}
import org.json4s._
import org.json4s.native.JsonMethods._
import java.io.PrintWriter
import scala.io.Source

/**
  * Batch fetch gene expression data from the server
  * and output as CSV.
  */
object OTGData {

  /**
   * If server_url.txt has fewer than two lines, the next calls throw NoSuchElementException during
   * initialisation.
   */
  val params = readLines("server_url.txt").iterator
  val serverUrl = params.next
  val outputFile = params.next

  implicit val formats = DefaultFormats

  /** All lines of a file, read before the file is closed. */
  def readLines(path: String): List[String] = {
    val source = Source.fromFile(path)
    // toList pulls in every line before close runs, because getLines alone is lazy.
    try source.getLines.toList finally source.close()
  }

  def main(args: Array[String]) {
    if (args.size < 2) {
      Console.err.println(
        "Usage: OTGData samples.txt genes.txt")
      System.exit(1)
    }
    val samples = readLines(args(0))
    val genes = readLines(args(1))
    // An optional third argument sets the value type and defaults to log2fold, and an optional
    // fourth sets the maximum p-value.
    val valueType = if (args.size > 2) { args(2) } else "log2fold"
    val pValueFilter = if (args.size > 3) { Some(args(3)) } else { None }

    printCsv(serverUrl, outputFile, samples, genes, valueType, pValueFilter)
  }

  def printCsv(serverUrl: String, output: String, samples: Seq[String],
               genes: Seq[String], valueType: String,
               pValueFilter: Option[String]) {

    val req0 = Http(serverUrl + "/results")
      .option(HttpOptions.followRedirects(true))
      .param("limit", "none")
      .param("valueTypeFilter", valueType)
      .param("sampleIdFilter", samples.mkString("|"))
    var req = pValueFilter match {
      case Some(pvf) => req0.param("pValueMax", pvf)
      case _ => req0
    }
    if (genes.nonEmpty) {
      req = req.param("assayIdFilter", genes.mkString(","))
    }
    // Timeouts are in milliseconds: 60 s to connect and 2 h to read.
    req = req.timeout(60000, 7200000)

    val response = req.asString
    try {
      val dataJson = parse(response.body)

      val w = new PrintWriter(output)
      try {
        w.print("Probe,Gene,")

        val sampleInfo = OTGSamples.getSamples(serverUrl, samples)
        // Indexing this map with a sample the server did not return throws NoSuchElementException.
        val sample = Map[String, Sample]() ++ (sampleInfo.map(s => (s.sampleId -> s)))

        // Only log2fold output gets p-value columns, so each sample adds a second header column
        // named like "S1(p)".
        val withP = (valueType == "log2fold")
        w.println(
          samples.map(s => sampleHeaders(sample(s), withP)).mkString(","))
        handleResults(dataJson, samples.size, w, withP)
      } finally w.close()
    } catch {
      case e: ParserUtil.ParseException =>
        Console.err.println("Parse failed:")
        Console.err.println(response.body)
        throw e
    }
  }

  def sampleHeaders(sample: Sample, withP: Boolean): String = {
    if (withP) {
      headerString(sample) + "," + sample.sampleId + "(p)"
    } else {
      headerString(sample)
    }
  }

  def headerString(s: Sample): String =
    // For example, a sample with a long compound name, dose level High and timepoint 24 gives its
    // first ten characters followed by "/High/24".
    Seq(s.compoundName.take(10), s.doseLevel, s.timepointHr).mkString("/")

  trait Outputtable {
    def output(withP: Boolean): String
  }

  case class FirstElem(
    assayId: String, geneSymbols: List[String], value: String, pvalue: String)
      extends Outputtable {
    def output(withP: Boolean) = {
      val r = assayId + "," + geneSymbols.headOption.getOrElse("") + "," +
        format(value)
      if (withP) r + "," + format(pvalue) else r
    }

    /**
      * Expand into one FirstElem for each gene symbol.
      */
    def expandGenes: Iterable[FirstElem] = {
      // A probe with no gene symbols still gives one line, with an empty Gene column.
      if (geneSymbols == Nil) {
        Seq(FirstElem(assayId, Nil, value, pvalue))
      } else {
        for (g <- geneSymbols)
          yield FirstElem(assayId, List(g), value, pvalue)
      }
    }
  }

  case class Elem(value: String, pvalue: String) extends Outputtable {
    def output(withP: Boolean) = {
      val r = format(value)
      if (withP) r + "," + format(pvalue) else r
    }
  }

  def format(s: String) = if (s != null) { s } else { "" }

  def handleRow(r: List[JValue], w: PrintWriter, withP: Boolean) {
    val first = r.head.extract[FirstElem]
    val rem = r.tail.map(_.extract[Elem])

    for (rowFirst <- first.expandGenes) {
      w.println((Seq(rowFirst) ++ rem).map(_.output(withP)).mkString(","))
    }
  }

  def handleResults(jv: JValue, rowsize: Int, w: PrintWriter, withP: Boolean) {
    jv match {
      case o: JObject =>
        (o findField (_ match {
          case JField("results", _) => true
          case _                    => false
        })) match {
          case Some(JField(_, JArray(results))) =>
            // With three samples, six result cells become two rows of three, and if the count is
            // not a multiple, the last row is shorter.
            for (r <- results.grouped(rowsize)) {
              handleRow(r, w, withP)
            }
          case _ =>
            throw new Exception("Unexpected JSON format")
        }
      case _ =>
        throw new Exception("Unexpected JSON format")
    }
  }
}
