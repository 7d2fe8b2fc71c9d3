/*
 * Builds DynamoDB writes and reads as Kleisli pipelines. A write merges the encoded key and value
 * into one attribute map, wraps it in a request for the table named by the ambient DynamoConfig,
 * and sends it through the async client asked for from F. A read builds a request from the key
 * alone, runs it, and decodes the returned item if one is present. Decode failures surface as
 * DynamoDecodeError in F.
 */
package weaver
package aws

import cats.data.Kleisli
import cats.implicits._
import cats.effect._
import cats.mtl._
import cats.MonadError
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync
import com.amazonaws.services.dynamodbv2.model._
import com.amazonaws.AmazonWebServiceRequest
import com.olegpy.meow.hierarchy._
import scala.collection.JavaConverters._

package object dynamo {
  
  def put[F[_], K, V](implicit F: Concurrent[F], configF: ApplicativeAsk[F, DynamoConfig], V: DynamoCodec[V], K: DynamoKey[K]): Kleisli[F, (K,V), Unit]  = {
    // The put response is discarded, so callers learn only whether the write completed or failed.
    encode[F, K, V].andThen(buildPutItemRequest).andThen(execute(_.putItemAsync)).map(_ => ())
  }
  
  def get[F[_], K, V](consistentReads: Boolean)(implicit F: Concurrent[F], configF: ApplicativeAsk[F, DynamoConfig], K: DynamoKey[K], V: DynamoCodec[V]): Kleisli[F, K, Option[V]]  = 
    K.repr[F]
      .andThen(buildGetItemRequest(consistentReads))
      .andThen(execute(_.getItemAsync))
      .andThen(res => Option(res.getItem()).traverse(decode[F, V]))
  
  def encode[F[_], K, V](implicit F: ApplicativeAsk[F, DynamoConfig], K: DynamoKey[K], V: DynamoCodec[V]): Kleisli[F, (K, V), Map[String, AttributeValue]] = Kleisli[F, (K, V), Map[String, AttributeValue]] { 
    case (k, v) => F.applicative.map(K.repr[F].apply(k)) { repr =>
      // The key map is added last, so on a shared attribute name the key's value overrides the
      // encoded value's.
      V.encode(v).getM().asScala.toMap ++ repr
    }
  }
  
  def buildPutItemRequest[F[_]](implicit F: ApplicativeAsk[F, DynamoConfig]): Kleisli[F, Map[String, AttributeValue], PutItemRequest] = Kleisli[F, Map[String, AttributeValue], PutItemRequest] { repr =>
    F.applicative.map(F.ask) { config => new PutItemRequest(config.table, repr.asJava) }
  }
  
  def buildGetItemRequest[F[_]](consistentReads: Boolean)(implicit F: ApplicativeAsk[F, DynamoConfig]): Kleisli[F, Map[String, AttributeValue], GetItemRequest] = Kleisli[F, Map[String, AttributeValue], GetItemRequest] { repr =>
    F.applicative.map(F.ask) { config => 
      new GetItemRequest(config.table, repr.asJava).withConsistentRead(consistentReads)
    }
  }
  
  def decode[F[_], V](m: java.util.Map[String, AttributeValue])(implicit F: MonadError[F, DynamoDecodeError], V: DynamoCodec[V]): F[V] = 
    F.fromEither(
      V.decode(new AttributeValue().withM(m)).leftMap(DynamoDecodeError)
    )
  
  def execute[F[_]: Concurrent, A <: AmazonWebServiceRequest, B](f: AmazonDynamoDBAsync => AWSAsyncFunction[A, B])(
    implicit F: ApplicativeAsk[F, AmazonDynamoDBAsync]
  ): Kleisli[F, A, B] = Kleisli[F, A, B] { a => 
    // The client is asked for on each request, so every call uses whichever client the environment
    // supplies at run time.
    F.ask.flatMap { dynamo =>
      a.liftF[F, B](f(dynamo))
    }
  }
}
