/*
 * Stand-in for AnyChart, a Flash chart renderer that can't be had here.
 * It keeps the calls the Pegasus console makes (new AnyChart(), setXMLFile, write,
 * addEventListener('render', f), addPoint, refresh) and draws the series as a plain
 * HTML table: one row per x value, one column per series.
 */
(function (window) {
	function AnyChart() {
		this.xmlFile = null;
		this.container = null;
		this.rendered = false;
		this.listeners = {};
		this.seriesNames = [];
		this.series = {};
	}

	// AnyChart reads the chart settings from this XML file; the stand-in only keeps its name.
	AnyChart.prototype.setXMLFile = function (url) {
		this.xmlFile = url;
	};

	// Puts the chart into the element with the id given, or at the end of the page; then 'render' follows.
	AnyChart.prototype.write = function (target) {
		var element = target ? document.getElementById(target) : null;
		if (!element) {
			element = document.createElement('div');
			document.body.appendChild(element);
		}
		this.container = element;
		this.refresh();
		var chart = this;
		setTimeout(function () {
			chart.rendered = true;
			chart.fire('render');
		}, 0);
	};

	// A 'render' listener added after the chart was rendered is called at once (asynchronously).
	AnyChart.prototype.addEventListener = function (type, listener) {
		(this.listeners[type] = this.listeners[type] || []).push(listener);
		if (type === 'render' && this.rendered) {
			var chart = this;
			setTimeout(function () {
				listener.call(chart, {type: type, target: chart});
			}, 0);
		}
	};

	AnyChart.prototype.fire = function (type) {
		var list = this.listeners[type] || [];
		for (var i = 0; i < list.length; i++) {
			list[i].call(this, {type: type, target: this});
		}
	};

	// Adds the point (x, y) to the series named seriesId.
	AnyChart.prototype.addPoint = function (seriesId, x, y) {
		if (!this.series.hasOwnProperty(seriesId)) {
			this.series[seriesId] = {};
			this.seriesNames.push(seriesId);
		}
		this.series[seriesId][x] = y;
	};

	// Draws the series again.
	AnyChart.prototype.refresh = function () {
		if (!this.container) {
			return;
		}
		var xs = [], seen = {}, i, j, name, x;
		for (i = 0; i < this.seriesNames.length; i++) {
			for (x in this.series[this.seriesNames[i]]) {
				if (!seen.hasOwnProperty(x)) {
					seen[x] = true;
					xs.push(x);
				}
			}
		}
		xs.sort();
		var table = document.createElement('table');
		table.className = 'anychart';
		if (this.xmlFile) {
			table.setAttribute('data-xml-file', this.xmlFile);
		}
		var row = table.insertRow(-1);
		row.appendChild(cell('th', ''));
		for (i = 0; i < this.seriesNames.length; i++) {
			row.appendChild(cell('th', this.seriesNames[i]));
		}
		for (j = 0; j < xs.length; j++) {
			row = table.insertRow(-1);
			row.appendChild(cell('td', xs[j]));
			for (i = 0; i < this.seriesNames.length; i++) {
				name = this.seriesNames[i];
				row.appendChild(cell('td', this.series[name].hasOwnProperty(xs[j]) ? this.series[name][xs[j]] : ''));
			}
		}
		if (xs.length === 0) {
			row = table.insertRow(-1);
			var empty = cell('td', 'no data');
			empty.colSpan = this.seriesNames.length + 1;
			row.appendChild(empty);
		}
		this.container.innerHTML = '';
		this.container.appendChild(table);
	};

	function cell(tag, text) {
		var element = document.createElement(tag);
		element.appendChild(document.createTextNode(text === null || text === undefined ? '' : String(text)));
		return element;
	}

	window.AnyChart = AnyChart;
})(window);
