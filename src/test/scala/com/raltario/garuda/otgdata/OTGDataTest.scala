/*
 * Checks OTGData end to end against a local HTTP server that stubs.DataServer starts once for the
 * class. Each case writes sample and probe lists to temp files, runs main or printCsv, and
 * compares the CSV text written. The last case runs main in its own JVM so its exit code and
 * stderr can be read.
 */
package com.raltario.garuda.otgdata

import java.io.{ByteArrayOutputStream, File, PrintWriter}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import scala.io.Source
import scala.util.Try

object OTGDataTest {
  var server: com.sun.net.httpserver.HttpServer = _
  @BeforeClass def start() { server = stubs.DataServer.start() }
  @AfterClass def stop() { server.stop(0) }
}

class OTGDataTest {
  def file(text: String) = {
    val f = File.createTempFile("otg", ".txt")
    f.deleteOnExit()
    // The anonymous PrintWriter subclass prints and closes in its constructor, so the text is on
    // disk before the path is returned.
    new PrintWriter(f) { print(text); close() }
    f.getPath
  }

  def export(args: String*) = {
    OTGData.main(args.toArray)
    // Every call reads the same OTGData.outputFile, so only the latest export's output is seen.
    Source.fromFile(OTGData.outputFile).mkString
  }

  @Test def exportsLog2foldWithPValuesAndOneLinePerGene() {
    assertEquals(
      """Probe,Gene,acetaminop/High/24,s1(p),caffeine/Low/8,s2(p)
        |p2,Hmox1,2.1,0.002,,0.9
        |p2,Hmox2,2.1,0.002,,0.9
        |p3,,0.1,0.8,0.3,0.5
        |""".stripMargin,
      export(file("s1\ns2"), file("p2\np3")))
  }

  @Test def absoluteHasNoPValueColumnsAndPValueMaxDropsProbes() {
    assertEquals(
      """Probe,Gene,omeprazole/Middle/2
        |p1,Cyp1a1,500
        |p2,Hmox1,130
        |p2,Hmox2,130
        |p3,,58
        |""".stripMargin,
      export(file("s3"), file(""), "absolute"))
    // With pValueMax 0.05 only p2 stays, since its s3 p-value of 0.04 is at or under the limit.
    assertEquals(
      """Probe,Gene,caffeine/Low/8,s2(p),omeprazole/Middle/2,s3(p)
        |p2,Hmox1,,0.9,0.7,0.04
        |p2,Hmox2,,0.9,0.7,0.04
        |""".stripMargin,
      export(file("s2\ns3"), file(""), "log2fold", "0.05"))
  }

  @Test def failedExportsFailAndLeaveNoUnflushedFile() {
    val out = File.createTempFile("otg", ".csv")
    out.delete()
    val err = new ByteArrayOutputStream
    assertTrue(Try(Console.withErr(err) {
      // No handler serves this path, so the reply is not JSON and printCsv must fail before the
      // file is created.
      OTGData.printCsv(OTGData.serverUrl + "/none", out.getPath, Seq("s1"), Nil, "log2fold", None)
    }).isFailure)
    assertTrue(err.toString.startsWith("Parse failed:"))
    assertFalse(out.exists)
    assertTrue(Try(OTGData.printCsv(OTGData.serverUrl, out.getPath, Seq("s1", "sX"), Nil, "absolute", None)).isFailure)
    assertEquals("Probe,Gene,", Source.fromFile(out).mkString)
  }

  @Test def fewerThanTwoArgumentsPrintsUsageAndExits1() {
    val p = new ProcessBuilder(sys.props("java.home") + "/bin/java", "-cp", sys.props("java.class.path"),
      "com.raltario.garuda.otgdata.OTGData", "samples.txt").start()
    assertEquals(1, p.waitFor)
    assertEquals("Usage: OTGData samples.txt genes.txt", Source.fromInputStream(p.getErrorStream).mkString.trim)
  }
}
