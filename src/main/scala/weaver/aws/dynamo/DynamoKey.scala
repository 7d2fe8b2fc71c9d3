package weaver
package aws
package dynamo

import cats.Applicative
import cats.implicits._
import cats.mtl.ApplicativeAsk
import cats.data.Kleisli

import com.amazonaws.services.dynamodbv2.model.AttributeValue

trait DynamoKey[A] {
  def primary(a: A): String
  def secondary(a: A): Option[String]

  // inspects the reader to determine the names of the dynamo key
  // TODO can we memoize this in some way or lift this
  // "config" check out without losing the flexibility of mtl?
  //
  // Do we even need a reader here?
  final def repr[F[_]](implicit F: ApplicativeAsk[F, DynamoConfig])
      : Kleisli[F, A, Map[String, AttributeValue]] =
    // Key names are read from the config on every call.
    Kleisli { a =>
      implicit val A: Applicative[F] = F.applicative
      F.reader(_.key).map { key =>
        // The secondary key goes in when the config names one and secondary(a) has a value.
        (Map(key.primaryKey -> primary(a)) ++ key.secondaryKey.zip(secondary(a))).mapValues { s =>
          new AttributeValue().withS(s)
        }
      }
    }
}

object DynamoKey {
  /**
   * A String is its own primary key, with no secondary key.
   */
  implicit val stringKey = new DynamoKey[String] {
    def primary(a: String): String = a
    def secondary(a: String)       = None
  }
}
