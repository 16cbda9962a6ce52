/*
 * Sends the sample IDs to the server's /samples endpoint, joined with '|' into one sampleIdFilter
 * parameter, and turns the JSON "samples" array into Sample records.
 */
package com.raltario.garuda.otgdata

import scalaj.http.{Http, HttpOptions}
import org.json4s._
import org.json4s.native.JsonMethods._

case class Sample(sampleId: String, compoundName: String, doseLevel: String, timepointHr: String)

/**
  * Fetch the attributes of samples from the server.
  */
object OTGSamples {
  implicit val formats = DefaultFormats

  def getSamples(serverUrl: String, samples: Seq[String]): Seq[Sample] = {
    // Redirects are followed, and extract throws if the reply lacks a matching samples array.
    val response = Http(serverUrl + "/samples")
      .option(HttpOptions.followRedirects(true))
      .param("sampleIdFilter", samples.mkString("|"))
      .asString
    (parse(response.body) \ "samples").extract[List[Sample]]
  }
}
