/*
 * Jackson fills this mutable bean from the verified license JSON in LicenseValidator. Known keys
 * go through the setters. Any other key, which would otherwise fail mapping, is kept in
 * additionalProperties by the any-setter. The ZonedDateTime fields need the JavaTimeModule, which
 * that validator registers. Products nest plan details and dated, counted features as records.
 */
package ai.fenvavio.api.commons.rsa;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseData {

  private String licenseId;
  private String licensee;
  private String product;
  private ZonedDateTime issuedAt;
  private ZonedDateTime validFrom;
  private ZonedDateTime validUntil;
  private List<LicensedProduct> products;

  /**
   * The getter returns this live map, so callers can change it. The "signature" key is removed
   * before mapping, so it never ends up here.
   */
  private final Map<String, Object> additionalProperties = new HashMap<>();

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  public String getLicenseId() {
    return licenseId;
  }

  public String getLicensee() {
    return licensee;
  }

  public String getProduct() {
    return product;
  }

  public ZonedDateTime getIssuedAt() {
    return issuedAt;
  }

  public ZonedDateTime getValidFrom() {
    return validFrom;
  }

  public ZonedDateTime getValidUntil() {
    return validUntil;
  }

  public List<LicensedProduct> getProducts() {
    return products;
  }

  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

  public void setLicensee(String licensee) {
    this.licensee = licensee;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public void setIssuedAt(ZonedDateTime issuedAt) {
    this.issuedAt = issuedAt;
  }

  public void setValidFrom(ZonedDateTime validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidUntil(ZonedDateTime validUntil) {
    this.validUntil = validUntil;
  }

  public void setProducts(List<LicensedProduct> products) {
    this.products = products;
  }

  /**
   * A record may hold null parts when the JSON leaves keys out. The plan limits keep min, max and
   * values as raw strings, with no number parsing.
   */
  public record LicensedProduct(String code, LicensedProduct.Plan plan, List<LicensedProduct.Feature> features) {
    public record Plan(
        String id,
        String name,
        String tier,
        String billingCycle,
        String status,
        Plan.PlanLimits limits
    ) {

      public record PlanLimits(
          String key,
          String min,
          String max,
          List<String> values
      ) {}
    }

    public record Feature(
        String name,
        Integer quantity,
        ZonedDateTime validFrom,
        ZonedDateTime validUntil
    ) {}
  }
}
