package com.fenteren.imageControl;

/**
 * Возвращает фабрику с алгоритмами
 * для генерации результирующего изображения из файла на диске.
 */
public interface ContentGeneratorFactory {

    /**
     * Возвращает генератор с алгоритмом на заданный uri
     * @param uri адрес ресурса
     * @return алгоритм преобразования
     */
    <T extends CacheableContent> ContentGenerator<T> getContentGenerator(String uri);
}
