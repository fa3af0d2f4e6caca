// { "framework": "Vue" }
/* Dortator start page */
new Vue({ el: '#root', template: '<div><text>Dortator 1.7.0+1</text></div>' })
