/*
 * Converts catalog products into slorder ecr v1 DTOs: Product for updates and CreateProduct for
 * creation. Both paths fill the common fields, labels and prices through the same private helpers,
 * and they differ only in which category id they set. Prices come from enabled price lists that
 * have no workstation, customer, customer class, user or role rule. The lists are taken highest
 * priority first, and each price carries its list's rules translated into DTO rules. Rule kinds
 * without a DTO form are left out of a price's rule list. The singleton holds no state, so every
 * call depends only on its arguments.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.time.Month;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.rule.data.CustomerClassRule;
import si.quasara.blagajna.rule.data.CustomerRule;
import si.quasara.blagajna.rule.data.DateIntervalRule;
import si.quasara.blagajna.rule.data.DayOfMonthRule;
import si.quasara.blagajna.rule.data.DayOfWeekRule;
import si.quasara.blagajna.rule.data.DayOfYearRule;
import si.quasara.blagajna.rule.data.RoleRule;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.ServicePointRule;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.blagajna.rule.data.UserRule;
import si.quasara.blagajna.rule.data.WorkstationRule;
import si.quasara.slorder.ecr.v1.AbstractProduct;
import si.quasara.slorder.ecr.v1.CreateProduct;
import si.quasara.slorder.ecr.v1.Money;
import si.quasara.slorder.ecr.v1.Product;
import si.quasara.slorder.ecr.v1.RuleType;
import si.quasara.slorder.ecr.v1.SubYearDateInterval;
import si.quasara.slorder.ecr.v1.TimeOfDay;

public class CatalogProductConverter {
  private static CatalogProductConverter instance;

  private CatalogProductConverter() {
  }

  public static CatalogProductConverter getInstance() {
    if (instance == null) {
      instance = new CatalogProductConverter();
    }
    return instance;
  }

  @NotNull
  public Product toProductPatchDto(CatalogProduct product, List<PriceList> priceLists) {
    // Product is converted to productDTO without posCategoryId.
    return toProductDto(product, null, priceLists);
  }

  @NotNull
  public Product toProductDto(CatalogProduct product, String categoryPosId, List<PriceList> priceLists) {
    // priceLists must not be null, because handlePrices streams it; an empty list gives a product
    // with no prices.
    Product productDto = new Product();
    handleCommonFields(product, productDto);
    handleLabels(product, productDto);
    handlePrices(product, priceLists, productDto);
    productDto.setPosCategoryId(categoryPosId);
    return productDto;
  }

  private void handlePrices(CatalogProduct product, List<PriceList> priceLists, AbstractProduct productDto) {
    // Disabled and ineligible lists are removed before sorting by priority, descending; priorities
    // 1, 5, 3 give 5, 3, 1, and ties keep their input order because the sort is stable. This order
    // is the order of the DTO's price entries.
    for (PriceList priceList : priceLists.stream()
        .filter(PriceList::isEnabled)
        .filter(this::isSlorderEligiblePriceList)
        .sorted(Comparator.comparingInt(PriceList::getPriority).reversed())
        .collect(Collectors.toList())) {
      CatalogProductPrice price = product.getPrice(priceList);
      // A list in which the product has no price, or whose price has no gross amount, adds no
      // entry.
      if (price != null && price.getGrossPrice() != null) {
        si.quasara.slorder.ecr.v1.Price priceDto = new si.quasara.slorder.ecr.v1.Price();
        Money grossPrice = new Money();
        grossPrice.setAmount(price.getGrossPrice().getAmount());
        grossPrice.setCurrencyCode(price.getGrossPrice().getCurrency().getCode());
        priceDto.setGrossPrice(grossPrice);
        // toRuleDto returns null for unsupported rule kinds, and those nulls are filtered out, so
        // a price may carry fewer rules than its list.
        priceDto.getRules().addAll(priceList.getRules().stream()
            .map(this::toRuleDto)
            .filter(Objects::nonNull)
            .collect(Collectors.toList())
        );
        productDto.getPrices().add(priceDto);
      }
    }
  }

  /**
   * Returns false at the first excluded rule kind; a list with no rules is eligible.
   */
  private boolean isSlorderEligiblePriceList(PriceList priceList) {
    Set<Rule> rules = priceList.getRules();
    for (Rule rule : rules) {
      if (rule instanceof WorkstationRule
          || rule instanceof CustomerRule
          || rule instanceof CustomerClassRule
          || rule instanceof UserRule
          || rule instanceof RoleRule
      ) {
        // price lists with any of these rules are not eligible for slorder
        return false;
      }
    }
    return true;
  }

  private void handleLabels(CatalogProduct product, AbstractProduct productDto) {
    List<String> comments = product.getComments();
    if (comments != null && !comments.isEmpty()) {
      // When comments are shown after selection they become mandatory labels, otherwise optional
      // ones; null or empty comments add no labels either way.
      if (product.isDisplayCommentsAfterSelected()) {
        productDto.getMandatoryLabels().addAll(comments);
      } else {
        productDto.getOptionalLabels().addAll(comments);
      }
    }
  }

  /**
   * Same steps as toProductDto, but it sets the slorder category id instead of the POS category
   * id.
   */
  public CreateProduct toProductCreateDto(CatalogProduct product, List<PriceList> priceLists, String slorderCategoryId) {
    CreateProduct dto = new CreateProduct();
    handleCommonFields(product, dto);
    handleLabels(product, dto);
    handlePrices(product, priceLists, dto);
    dto.setSlorderCategoryId(slorderCategoryId);
    return dto;
  }

  private void handleCommonFields(CatalogProduct product, AbstractProduct dto) {
    dto.setName(product.getName());
    dto.setDescription(product.getDescription());
    // posId is the decimal string of the product id, so id 42 becomes "42".
    dto.setPosId(String.valueOf(product.getId()));
    dto.setEnabled(product.isActive());
    dto.setDeleted(product.isDeleted());
  }

  private si.quasara.slorder.ecr.v1.Rule toRuleDto(Rule rule) {
    si.quasara.slorder.ecr.v1.Rule dto = new si.quasara.slorder.ecr.v1.Rule();
    // Handles six rule kinds; every other kind, including those that make a list ineligible,
    // yields null.
    if (rule instanceof TimeOfDayRule) {
      dto.setType(RuleType.TIME_OF_DAY);
      TimeOfDayRule timeOfDayRule = (TimeOfDayRule) rule;
      // Only the hour and minute are carried over; finer parts of the time are dropped.
      dto.setFromTime(new TimeOfDay(timeOfDayRule.getFromTime().getHourOfDay(), timeOfDayRule.getFromTime().getMinuteOfHour()));
      dto.setToTime(new TimeOfDay(timeOfDayRule.getToTime().getHourOfDay(), timeOfDayRule.getToTime().getMinuteOfHour()));
    } else if (rule instanceof DayOfWeekRule) {
      dto.setType(RuleType.DAY_OF_WEEK);
      // Days are mapped by enum name, so each source day name must match a java.time.DayOfWeek
      // constant such as MONDAY, or valueOf throws IllegalArgumentException.
      dto.setIncludedDaysOfWeek(((DayOfWeekRule)rule).getDays().stream()
          .map(dayOfWeek -> java.time.DayOfWeek.valueOf(dayOfWeek.name()))
          .collect(Collectors.toSet())
      );
    } else if (rule instanceof DayOfMonthRule) {
      dto.setType(RuleType.DAY_OF_MONTH);
      dto.setDaysOfMonth(((DayOfMonthRule)rule).getDaysOfMonth());
    } else if (rule instanceof ServicePointRule) {
      dto.setType(RuleType.SERVICE_POINT);
      // Service point ids are sent as strings, and the result is a set, so duplicates collapse.
      dto.setServicePointIds(((ServicePointRule)rule).getServicePoints().stream()
          .map(servicePoint -> String.valueOf(servicePoint.getId()))
          .collect(Collectors.toSet())
      );
    } else if (rule instanceof DateIntervalRule) {
      dto.setType(RuleType.DATE_INTERVAL);
      dto.setDateIntervalFrom(((DateIntervalRule)rule).getDateInterval().getFromDate());
      dto.setDateIntervalTo(((DateIntervalRule)rule).getDateInterval().getToDate());
    } else if (rule instanceof DayOfYearRule) {
      dto.setType(RuleType.DAY_OF_YEAR);
      dto.setIntervalsOfYear(((DayOfYearRule)rule).getIntervalsOfYear().stream()
          .map(this::toIntervalOfYearDto)
          .collect(Collectors.toSet())
      );
    } else {
      return null;
    }
    return dto;
  }

  private SubYearDateInterval toIntervalOfYearDto(si.quasara.blagajna.rule.data.SubYearDateInterval interval) {
    SubYearDateInterval dto = new SubYearDateInterval();
    dto.setFromDay(interval.getFromDay());
    // Month.of expects 1 to 12, so 3 maps to MARCH; any other value throws DateTimeException.
    dto.setFromMonth(Month.of(interval.getFromMonth()));
    dto.setToDay(interval.getToDay());
    dto.setToMonth(Month.of(interval.getToMonth()));
    return dto;
  }

}
